/*
 * Pairs a SensorType with a SamplingRate. parseSensors collects every sensor element under the
 * first node of a list; for each, readName takes its name child, SensorType.fromLabel maps that
 * name, and SamplingRate reads the rate from the same node. Elements without a name child are
 * skipped, while an unmatched name still yields a config with a null type, which
 * InteractionRule.allSensorsNamed reports.
 */
package com.obleno.sdk.sensors;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SensorConfig {

    private SamplingRate rate;
    private SensorType sensorType;

    public SensorConfig(SensorType type, SamplingRate rate) {
        this.sensorType = type;
        this.rate = rate;
    }

    /**
     * Package-private, so outside callers reach it only through parseSensor, which has already
     * checked that a name exists.
     */
    SensorConfig(Node node, String name) {
        this.sensorType = SensorType.fromLabel(name);
        this.rate = new SamplingRate(node);
    }

    public static SensorConfig parseSensor(Node node) {
        String name = readName(node);
        if (name == null) {
            return null;
        } else {
            return new SensorConfig(node, name);
        }
    }

    public static List<SensorConfig> parseSensors(NodeList nodeList) {
        List<SensorConfig> sensorList = new ArrayList<>();

        // getElementsByTagName returns only elements, at any depth below the first node.
        NodeList sensors = ((Element)nodeList.item(0)).getElementsByTagName("sensor");
        for (int si=0; si<sensors.getLength(); si++) {

            Node sensor = sensors.item(si);
            if (sensor.getNodeType() != Node.ELEMENT_NODE) continue;

            SensorConfig config = parseSensor(sensor);
            if (config != null) sensorList.add(config);
        }

        return sensorList;
    }

    /**
     * Returns the text of the first element child called name, e.g. "gyroscope", or null if there
     * is none.
     */
    private static String readName(Node node) {
        NodeList params = node.getChildNodes();
        for (int pi=0; pi<params.getLength(); pi++) {
            Node param = params.item(pi);
            if (param.getNodeType() != Node.ELEMENT_NODE) continue;

            if (param.getNodeName().equals("name")) {
                return param.getChildNodes().item(0).getTextContent();
            }
        }

        return null;
    }

    /**
     * One accelerometer sampled at 45 with latency 0.
     */
    public static List<SensorConfig> defaultSensors() {
        return new ArrayList<SensorConfig>() {{
            add(new SensorConfig(SensorType.ACCELEROMETER, new SamplingRate(45, 0)));
        }};
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public SamplingRate getRate() {
        return rate;
    }

}
