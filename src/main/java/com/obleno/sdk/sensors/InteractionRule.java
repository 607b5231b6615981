/*
 * Builds rules that pair an interaction method with a confidence level and the sensors it needs,
 * either from an XML DOM or from a fixed default set. parseInteractions walks the children of the
 * first node in a list and builds one rule from each element child. The Node constructor hands any
 * nested sensors elements to SensorConfig.parseSensors. Rules with no method or no sensors are
 * dropped, and allSensorsNamed lets callers check that every sensor resolved to a labelled
 * SensorType.
 */
package com.obleno.sdk.sensors;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.obleno.sdk.csapi.adinfo.vo.interactive.types.InteractionMethod;

public class InteractionRule {

    private InteractionMethod interactionType;
    /**
     * Stays 0.5 when the Node constructor sees an element name without the interaction prefix.
     */
    private double confidence = 0.5d;
    private List<SensorConfig> sensors;

    public InteractionRule(InteractionMethod type, double confidence, List<SensorConfig> sensors) {
        this.interactionType = type;
        this.confidence = confidence;
        this.sensors = sensors;
    }

    /**
     * Only names with the prefix "sdk-ad-interaction-" set a type and confidence:
     * "sdk-ad-interaction-tap" leaves "tap" for InteractionMethod.fromValue; any other name leaves
     * the type null.
     */
    public InteractionRule(Node node) {
        String name = node.getNodeName();
        if (name.startsWith("sdk-ad-interaction-")) {
            name = name.substring("sdk-ad-interaction-".length());
            Node confidenceNode = ((Element) node).getElementsByTagName("confidencyLevel").item(0);
            // Text of the first confidencyLevel descendant, e.g. "0.7" becomes 0.7; non-numeric
            // text makes Double.valueOf throw NumberFormatException.
            String confidence = confidenceNode.getChildNodes().item(0).getTextContent();
            this.interactionType = InteractionMethod.fromValue(name);
            this.confidence = Double.valueOf(confidence);
        }
        // Searches descendants at any depth; with no match the list is empty rather than null, so
        // callers can test its size.
        NodeList sensorNodes = ((Element) node).getElementsByTagName("sensors");
        this.sensors = sensorNodes.getLength() == 0 ? new ArrayList<SensorConfig>() : SensorConfig.parseSensors(sensorNodes);
    }

    public static List<InteractionRule> parseInteractions(NodeList nodeList) {
        List<InteractionRule> interactionRules = new ArrayList<>();

        // Only the first node is read; its direct children are the candidate rules.
        Node interactions = nodeList.item(0);
        for (int wi=0; wi< interactions.getChildNodes().getLength(); wi++) {

            Node interaction = interactions.getChildNodes().item(wi);
            // Skips text and comment nodes such as whitespace between elements.
            if (interaction.getNodeType() != Node.ELEMENT_NODE) continue;
            InteractionRule rule = new InteractionRule(interaction);
            // A rule with a null type or an empty sensor list is left out of the result.
            if (rule.getInteractionType() == null || rule.getSensors().size() == 0) continue;
            else {
                interactionRules.add(new InteractionRule(interaction));
            }

        }

        return interactionRules;
    }

    /**
     * Three rules, each at confidence 0.3; the voice command sensor has a null type, so
     * allSensorsNamed returns false for that rule.
     */
    public static List<InteractionRule> defaultInteractions() {
        return new ArrayList<InteractionRule>() {{
            add(new InteractionRule(InteractionMethod.SHAKE, 0.3, new ArrayList<SensorConfig>() {{
               add(new SensorConfig(SensorType.LINEAR_ACCELEROMETER, new SamplingRate(60, 0)));
            }}));
            add(new InteractionRule(InteractionMethod.TAP, 0.3, new ArrayList<SensorConfig>() {{
                add(new SensorConfig(SensorType.ACCELEROMETER, new SamplingRate(60, 0)));
                add(new SensorConfig(SensorType.GYROSCOPE, new SamplingRate(30, 0)));
            }}));
            add(new InteractionRule(InteractionMethod.VOICE_COMMAND, 0.3, new ArrayList<SensorConfig>() {{
                add(new SensorConfig(null, new SamplingRate(3, 0)));
            }}));
        }};
    }

    public InteractionMethod getInteractionType() {
        return interactionType;
    }

    public List<SensorConfig> getSensors() {
        return sensors;
    }

    /**
     * Returns false at the first sensor whose type is null or whose label is null or empty; an
     * empty sensor list returns true.
     */
    public boolean allSensorsNamed() {
        for (SensorConfig sensor : getSensors()) {
            if (sensor.getSensorType() == null || sensor.getSensorType().getLabel() == null
                    || sensor.getSensorType().getLabel().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
