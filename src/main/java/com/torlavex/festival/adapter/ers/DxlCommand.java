package com.torlavex.festival.adapter.ers;

/**
 * A script that the ER Server runs (RunDXL): include lines, the script's lines and a last line that returns its
 * result string. Run in eval, the lines after the includes are passed as one quoted string to eval_.
 */
class DxlCommand {

	private final StringBuilder includes = new StringBuilder();
	private final StringBuilder lines = new StringBuilder();
	private boolean runInEval;

	void setRunInEval(boolean runInEval) {
		this.runInEval = runInEval;
	}

	void include(String file) {
		includes.append("#include <").append(file).append(">\n");
	}

	void appendLine(String line) {
		lines.append(line).append('\n');
	}

	/**
	 * Returns the value of the named string variable as the script's result.
	 */
	void appendReturnLine(String variable) {
		appendLine("return_ " + variable);
	}

	String getCommand() {
		if (!runInEval) {
			// The includes stay outside eval_ in both forms.
			return includes.toString() + lines;
		}
		// Backslashes are doubled first; done later, this would also double the backslashes just
		// added before quotes. Example: a"b becomes a\"b, and a line break becomes \n.
		String body = lines.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
		return includes + "eval_(\"" + body + "\")\n";
	}
}
