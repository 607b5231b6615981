/*
 * Holds a sensor's sampling frequency and latency as public ints, either given directly or read
 * from the frequency and latency child elements of a DOM node, defaulting each to 0.
 */
package com.obleno.sdk.sensors;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.obleno.sdk.util.CoordinateFormatter;

public class SamplingRate {
    public int frequency = 0;
    public int latency = 0;

    public SamplingRate() {
    }

    public SamplingRate(int frequency, int latency) {
        this.frequency = frequency;
        this.latency = latency;
    }

    /**
     * A missing child leaves that value 0; if a name repeats, the last element wins because each
     * match overwrites the local.
     */
    public SamplingRate(Node node) {
        NodeList list = node.getChildNodes();
        int freq = 0;
        int lat = 0;
        for (int pi = 0; pi < list.getLength(); pi ++) {
            Node paramNode = list.item(pi);
            if (paramNode.getNodeType() == Node.ELEMENT_NODE && paramNode.getNodeName().equals("frequency")) {
                // Integer.valueOf throws NumberFormatException on non-integer text; the parsed
                // value then goes through CoordinateFormatter.clamp with bounds 0 and 1000000.
                freq = CoordinateFormatter.clamp(Integer.valueOf(paramNode.getChildNodes().item(0).getTextContent()).intValue(), 0, 1000000);
            } else if (paramNode.getNodeType() == Node.ELEMENT_NODE && paramNode.getNodeName().equals("latency")) {
                lat = CoordinateFormatter.clamp(Integer.valueOf(paramNode.getChildNodes().item(0).getTextContent()).intValue(), 0, Integer.MAX_VALUE);
            }
        }
        this.frequency = freq;
        this.latency = lat;
    }
}
