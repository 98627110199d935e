package com.cyderex.rtx;

import java.util.Map;

/**
 * Stand-in for the runtime host's content unit whose bean is cached in the page context:
 * createUnitBean computes it anew.
 */
public interface RTXCachedContentUnitService extends RTXContentUnitService {

	Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException;
}
