// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo: the reply of -data-evaluate-expression.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIDataEvaluateExpressionInfo extends MIInfo {

	public MIDataEvaluateExpressionInfo(MIOutput output) {
		super(output);
	}

	/** The value GDB gave, or null. */
	public String getValue() {
		return getResultString("value"); //$NON-NLS-1$
	}
}
