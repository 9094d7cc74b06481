package ice.storm;

/**
 * A script object that stands for an embedded element until the object behind
 * it (an applet's stub, for example) exists; scripts then reach that object.
 */
public class Trampoline extends DynamicObject {

	private Object actualObject;

	public void setActualObject(Object actualObject) {
		this.actualObject = actualObject;
	}

	public Object getActualObject() {
		return actualObject;
	}

	public Object javaReflectionTarget() {
		return actualObject;
	}
}
