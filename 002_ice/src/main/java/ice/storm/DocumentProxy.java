package ice.storm;

/**
 * The script document of a viewport whose pilot has none, see
 * Viewport.getDocumentObject.
 */
class DocumentProxy extends DynamicObject {

	/**
	 * Only the viewport id is kept; toString shows it as "[document id]".
	 */
	private String viewportId;

	DocumentProxy(String viewportId) {
		this.viewportId = viewportId;
	}

	public String toString() {
		return "[document " + viewportId + "]";
	}
}
