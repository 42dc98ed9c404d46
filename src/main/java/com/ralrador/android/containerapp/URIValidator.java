package com.ralrador.android.containerapp;

import java.util.List;
import java.util.regex.Pattern;

public class URIValidator {
	
	private static final String URI_PATTERN_WILDCARD_CHARACTER = "*";
	private static final String LOCALHOST_URI_PATTERN = "http://localhost(:\\d+)?([/?#].*)?";
	
	private List<String> allowedURIPatterns;
	
	public URIValidator(List<String> allowedURIPatterns) {
		this.allowedURIPatterns = allowedURIPatterns;
	}
	
	public boolean isURIAllowed(String uri) {
		return uri.matches(LOCALHOST_URI_PATTERN) || URIMatchesAllowedURIPatterns(uri);
	}
	
	private boolean URIMatchesAllowedURIPatterns(String uri) {
		boolean uriMatch = false;
		for (String allowedURIPattern : allowedURIPatterns) {
			// A pattern that is only * is skipped, so it does not admit every URI.
			if (! allowedURIPattern.equals(URI_PATTERN_WILDCARD_CHARACTER)) {
				if (URIMatchesURIPattern(uri, allowedURIPattern)) {
					uriMatch = true;
					break;
				}
			}
		}
		return uriMatch;
	}
	
	private boolean URIMatchesURIPattern(String uri, String URIPattern) {
		boolean uriMatch = false;
		String[] uriElements = URIPattern.split("\\" + URI_PATTERN_WILDCARD_CHARACTER);
		String matchAnyCharactersRegex = ".*";
		String matchHostCharactersRegex = "[^/?#@]*";
		String constructedRegex = "";
		String patternSoFar = "";
		String wildcardRegex = matchAnyCharactersRegex;
		for (String element : uriElements) {
			constructedRegex += Pattern.quote(element);
			patternSoFar += element;
			// A wildcard before the path matches within the host only.
			wildcardRegex = patternSoFar.indexOf('/', patternSoFar.indexOf("://") + 3) < 0 ? matchHostCharactersRegex : matchAnyCharactersRegex;
			constructedRegex += wildcardRegex;
		}
		constructedRegex = constructedRegex.substring(0, constructedRegex.length() - wildcardRegex.length());
		if (URIPattern.endsWith(URI_PATTERN_WILDCARD_CHARACTER)) {
			constructedRegex += matchAnyCharactersRegex;
		}
		// matches needs the whole URI to fit the pattern.
		if (uri.matches(constructedRegex)) {
			uriMatch = true;
		}
		return uriMatch;
	}

	public List<String> getAllowedURIPatterns() {
		return allowedURIPatterns;
	}
	
	public void setAllowedURIPatterns(List<String> allowedURIPatterns) {
		this.allowedURIPatterns = allowedURIPatterns;
	}

}
