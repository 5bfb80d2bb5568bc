// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIDataEvaluateExpression: "-data-evaluate-expression <expression>".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIDataEvaluateExpression<V extends MIDataEvaluateExpressionInfo> extends MICommand<V> {

	public MIDataEvaluateExpression(IDMContext ctx, String expr) {
		super(ctx, "-data-evaluate-expression", new String[] { expr }); //$NON-NLS-1$
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new MIDataEvaluateExpressionInfo(output);
	}
}
