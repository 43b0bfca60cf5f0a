package ralrelor;

import java.util.HashMap;
import java.util.Map;

/**
 * For a set of functions f1, f2, ... in the Z, we create an inverse of each function.
 * The inverse variable Inv_fi is created to represent the inverse of fi.
 */
class InverseVariable extends Variable {
	
    // -- Queries ----------------------------------------------------------------------------------
    
	private static Map<Variable, InverseVariable> allInverses = new HashMap<>();
		
	// -- Construction -----------------------------------------------------------------------------
	
	/**
	 * A declaration of the inverse of F is created as necessary, and reused for later
	 * inverses of the same F.  The variable F is in the Z specification.
	 */
	static InverseVariable createIfNecessaryFor(Expression e, SAL sal) throws ConvertionException {
		// Relies on InverseExpression.of having allowed only named functions.
		Variable f = ((VariableExpression)e).getVariable();
		if (allInverses.containsKey(f)) return allInverses.get(f);
		InverseVariable i = new InverseVariable(f);
		// The type is converted to its SAL form before the variable is added to the SAL.
		i.setType(i.type().asUsedIn(sal));
		sal.mustInclude(i);
		allInverses.put(f, i);
		return i;
	}
	
	// -- Queries ----------------------------------------------------------------------------------
	
	Variable function() {
		return function;
	}
	
	// -- Transformations --------------------------------------------------------------------------

	private Variable function;
	
	/**
	 * Named "Inv" plus the function's identifier. The cast means only function-typed variables can
	 * be inverted here.
	 */
	private InverseVariable(Variable f) {
		setArtificialIdentifier("Inv", f.identifier());
		setType(((FunctionType)f.type()).inverse());
		function = f;
	}
	
}
