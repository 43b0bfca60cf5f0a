package ralrelor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Represents a variable or parameter given as argument 
 * <br>Certain variables also do double duty for types
 *   e.g. the items of ITEM == GIVENSET<br>
 * Variables have different sorts: "state" ones must be translated 
 *  as being part of the SAL state type
 * @see GlobalVariable
 * <br>
 * 
 */

abstract class Variable extends SyntacticElement
{

	//===========================================================================
	//   PARSING
	//===========================================================================

	/**
	 * Parses an application of a predeclared variable.
	 * Has class ensure it is in scope
	 * @return  resulting variable
	 */
	static Variable parseApplication()
			throws ZException
	{ assert Parser.nextTokenIs(Token.IDENTIFIER);
	// The cast relies on every identifier met here meaning a Variable.
	Variable v =(Variable) Parser.meaningOfNextWord();
	// Temporary variables have no identifier, so the error cannot name them.
	if (v.hasIdentifier())
		Parser.reportAnErrorUnless(v.isInScope(), 
				"This variable, " + v.identifier() + ", is out of scope");
	else
		Parser.reportAnErrorUnless(v.isInScope(), 
				"This temporary variable is out of scope");
	Parser.acceptToken();
	return v;}

	/**
	 * @return true if a new variable as part of a list of variable declaration is next
	 */

	static boolean declarationIsAboutToStart()
			throws ZException
	{ if (Parser.nextTokenIs(Token.NEWWORD)) 
		return true;
	if (!Parser.nextTokenIs(Token.IDENTIFIER)) 
		return false;
	// An identifier whose variable is out of scope may be declared again, so it counts as a new
	// declaration.
	return !((Variable) Parser.meaningOfNextWord()).isInScope();
	}

	/**
	 * Checks all are legal new identifiers, which can have a suffix of
	 * ?, ! or '
	 * <br> assumes current token is either a newword or an identifier 
	 * @return set of the names of the variables just declared
	 */

	static Set<String> parseListOfNewOnes()
			throws ZException
	{ return parseListOfNewVariables(Suffix.ALLOWED); }

	/**
	 * Checks all are legal new identifiers, which cannot have any suffix
	 *  (for use with parameters of logic operators)
	 * <br> assumes current token is either a newword or an identifier 
	 * @return set of the names of the variables just declared
	 */

	static Set<String> parseListOfNewOnesWithNoSuffix()
			throws ZException
	{ return parseListOfNewVariables(Suffix.FORBIDDEN); }

	/**
	 * Are suffixes allowed in declaration of variables?
	 *   Yes for operations, no for logic operators
	 */

	private enum Suffix
	{ ALLOWED, FORBIDDEN}	  

	/**
	 * Parses a sequence of identifiers presented by the user's typed in
	 * words. This sequence marks the start of the scope of these words,
	 * as well as adding a meaning to each.
	 * <br>As it is part of defining a Z declaration or paragraph
 *      The string after the colon has not been consumed.
	 * @return set of the names of the elements just declared 
	 */

	private static Set<String> parseListOfNewVariables(Suffix suffix)
			throws ZException
	{ Set<String> namesOfVariables = new LinkedHashSet<>();
	// One name is read per pass. Commas separate the names, and the closing colon is consumed at
	// the end.
	do	  
	{ Parser.reportAnErrorUnless(
			Parser.nextTokenIsOneOf(Token.NEWWORD, Token.IDENTIFIER),
			"A new variable was expected here");
	if (suffix == Suffix.FORBIDDEN)
		Parser.nextWordCannotHaveASuffix(
				"Variables with a suffix are not allowed here");
	if (Parser.nextTokenIs(Token.IDENTIFIER))
	{	Variable v =(Variable) Parser.meaningOfNextWord();
	// Global and state variables can never be redeclared. Other identifiers can be redeclared only
	// once out of scope.
	if (v instanceof GlobalVariable || v instanceof StateVariable)
		Parser.reportAnError(Limitation.REDECLARING_STATE_VARIABLES);
	else
		if (v.isInScope())
			Parser.reportAnError(
					"This variable, " + v.identifier() + ", has been used twice");
	}
	String word = Parser.nextWord();
	// A name repeated within one list is rejected. LinkedHashSet keeps the order of declaration.
	if (namesOfVariables.contains(word))
		Parser.reportAnError(
				"This variable has been used before in this list");
	Parser.acceptToken();
	namesOfVariables.add(word);
	Parser.nextTokenMustBeOneOf(Token.COMMA, Token.COLON);
	} while ( Parser.acceptedTokenWas(Token.COMMA));
	Parser.accept(Token.COLON);	
	return namesOfVariables;
	}	  

	//===========================================================================
	//   SORT of VARIABLE
	//===========================================================================  
	/**
	 * Sort of variable, in translation between Z and SAL
	 */

	private enum UsedFor
	{ INPUT, OUTPUT, LOCAL, LOCAL_AFTER_OPERATION;

	/**
	 * @param suffix  suffix of a variable in Z: ? or ! or '
	 * @return corresponding sort of variable in SAL
	 */	
	static UsedFor sortWithSuffixInZed(char suffix)
	{ switch (suffix)
	{ case '?' : return INPUT;
	// '?' maps to INPUT, '!' to OUTPUT, '\'' to LOCAL_AFTER_OPERATION, and any other character to
	// LOCAL.
	case '!' : return OUTPUT;
	case '\'' : return LOCAL_AFTER_OPERATION;
	default : return LOCAL;
	}
	}

	}  ;

	private UsedFor sortOfVariable = UsedFor.LOCAL;
	void setSortOfVariableToBe(UsedFor s)
	{ sortOfVariable = s;}

	void makeItLocal()                {sortOfVariable = UsedFor.LOCAL;}
	void makeItChanged()              {sortOfVariable = UsedFor.LOCAL_AFTER_OPERATION;}
	void makeItsSortDependOnSuffix(char c) {sortOfVariable = UsedFor.sortWithSuffixInZed(c);}
	boolean variableIs(UsedFor s)     {return  sortOfVariable == s;}
	boolean variableIsUsedForInput()  {return  sortOfVariable == UsedFor.INPUT;}
	boolean variableIsUsedForOutput() {return  sortOfVariable == UsedFor.OUTPUT;}
	/**
	 * used to determine which variables need to be declared in SAL
	 * @return true if the variable is a changed local one or a transient one
	 */
	boolean variableIsNotDeclaredInSAL()
	{ return sortOfVariable == UsedFor.LOCAL_AFTER_OPERATION || 
			this instanceof TransientVariable;
	}


	//===========================================================================
	//   SCOPE and TYPE
	//===========================================================================

	private boolean inScope = true;
	/**
	 * Variables start in scope.
	 */
	private boolean isInScope()             { return inScope;}
	void setAsOutOfScope()                  { inScope = false;}
	void setAsInScope()                     { inScope = true;}    

	/**
	 * The type of the variable or, if variable is a "type",
	 *   the type for its elements
	 */

	private Type type;
	Type type()
	{return type;}

	void setType(Type t)
	{type = t;}

	/**
	 * Converts type to the one used in the given SAL
	 */

	void convertTo(SAL sal)
			throws ConvertionException
	{ setType(type().asUsedIn(sal)); }

	@Override
	void outputDeclarationAsSAL()
			throws SALException
	{
		// Primed locals and transient variables get no SAL declaration. So LOCAL_AFTER_OPERATION
		// never reaches the keyword output below.
		if (variableIsNotDeclaredInSAL())
			return;
		// The enum name is written as the SAL keyword: INPUT, OUTPUT or LOCAL.
		Generator.outputSAL(sortOfVariable.toString());
		// A primed name is declared without its prime: x' is declared as x.
		outputIdentifierWithoutPrime();
		Generator.outputSALLine(Token.COLON, type);
	}

	/**
	 * Variables are declared but never defined in SAL.
	 */
	@Override
	void outputDefinitionAsSAL()
			throws SALException
	{ assert false;}  


	private void outputIdentifierWithoutPrime()
			throws SALException
	{ assert hasIdentifier() : getClass();
	if (!identifierEndsInPrime()) 
		Generator.outputSAL(this);
	else
		Generator.outputAsSALWithoutPrime(this);}

	/**
	 * Only OUTPUT and LOCAL_AFTER_OPERATION variables get a test. It reads like "v IN {x: T |
	 * TRUE}".
	 */
	void outputTypeTestInSAL()
			throws SALException
	{ if (variableIs(UsedFor.INPUT) || variableIs(UsedFor.LOCAL))
		return;
	Generator.outputSemicolonAsLineBreakIfNecessary();
	Generator.outputSAL( this, Token.IN, Token.OPENING_CURLY_BRACKET, 
			"x", Token.COLON, type(), Token.BAR, Token.TRUE, 
			Token.CLOSING_CURLY_BRACKET);
	}

}
