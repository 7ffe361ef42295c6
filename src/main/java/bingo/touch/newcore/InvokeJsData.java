package bingo.touch.newcore;

/**
 * A JavaScript function call for the current page: the function name and its parameters, each already a
 * JavaScript literal.
 */
public class InvokeJsData {
	private String methodName;
	private String[] params = new String[0];

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params == null ? new String[0] : params;
	}
}
