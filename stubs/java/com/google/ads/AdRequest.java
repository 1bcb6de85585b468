/*
 * Stand-in for the AdMob SDK's AdRequest (ads are not served here): it only collects the keywords.
 */
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {

	private final Set<String> keywords = new LinkedHashSet<String>();

	public AdRequest addKeyword(String keyword) {
		keywords.add(keyword);
		return this;
	}

	Set<String> getKeywords() {
		return keywords;
	}
}
