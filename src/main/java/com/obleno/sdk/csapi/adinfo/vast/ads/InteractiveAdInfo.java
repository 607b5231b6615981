/*
 * Builds an InLine ad whose interactions come from the trimmed text of an Extension typed
 * "interactive". hasInteractions lets a caller choose this class only when such an Extension
 * exists. The constructor then parses that same text into the interaction list.
 */
package com.obleno.sdk.csapi.adinfo.vast.ads;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractionEventList;
import com.obleno.sdk.util.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An InLine ad that carries interactions (shake, tap, voice command and their actions) as a JSON
 * events payload in an Extension of type "interactive".
 */
public class InteractiveAdInfo extends InlineAdInfo.Inline {

	public InteractiveAdInfo(Element ad, Element body) {
		super(ad, body);
		// Runs after super(), so the inherited InLine parts are already read; payload returns null
		// when body or the extension is missing.
		interactive = new InteractionEventList(payload(body));
	}

	@Override
	public InteractionEventList getInteractive() {
		return interactive;
	}

	static boolean hasInteractions(Element body) {
		return payload(body) != null;
	}

	/**
	 * Returns the first match anywhere under body, since getElementsByTagName searches all
	 * descendants; the type check ignores case.
	 */
	private static String payload(Element body) {
		if (body == null) return null;
		NodeList extensions = body.getElementsByTagName("Extension");
		for (int i = 0; i < extensions.getLength(); i++) {
			Element extension = (Element) extensions.item(i);
			if ("interactive".equalsIgnoreCase(extension.getAttribute("type"))) {
				return XmlUtils.getText(extension).trim();
			}
		}
		return null;
	}
}
