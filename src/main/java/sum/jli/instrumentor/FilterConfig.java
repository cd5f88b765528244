package sum.jli.instrumentor;

import java.util.List;

/** instrumentation filters (what to include and to exclude from instrumentation) */
public class FilterConfig {
	
	private List<String> includePatterns;
	private List<String> excludePatterns;
	private List<String> excludedMethods;

	/** sets class names to include */
	protected final void setIncludePatterns(List<String> list) {
		includePatterns = list;
	}
	
	/** gets class names to include */
	protected final List<String> getIncludePatterns() {
		return includePatterns;
	}
	
	/** sets class names to exclude */
	protected final void setExcludePatterns(List<String> list) {
		excludePatterns = list;
	}
	
	/** gets class names to exclude */
	protected final List<String> getExcludePatterns() {
		return excludePatterns;
	}

	/** sets methods to exclude, as "name(descriptor),owner" entries */
	protected final void setExcludedMethods(List<String> list) {
		excludedMethods = list;
	}
	
	/** gets methods to exclude, as "name(descriptor),owner" entries */
	protected final List<String> getExcludedMethods() {
		return excludedMethods;
	}
}
