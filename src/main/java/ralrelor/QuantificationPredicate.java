package ralrelor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Representation of existential or universal quantification.
 * In mathematical language:<br />
 * <i>(Q x<sub>1</sub> : T<sub>1</sub>;...; Q x<sub>n</sub> : T<sub>n</sub> | P . W) = </i>
 * <i>(Q x<sub>1</sub>..x<sub>n</sub> : T<sub>1</sub>..T<sub>n</sub> | P . W)</i>
 *
 */
class QuantificationPredicate
 extends Predicate {

    /**
     * Parse a quantified predicate.
     * @return parse predicate
     * @throws ZException if fails
     */
    static QuantificationPredicate parseOne() throws ZException {
        Token quantifier = Parser.acceptedTokenFrom(Token.EXISTS, Token.FORALL);
        List<TransientVariable> variables = new ArrayList<TransientVariable>();
        do {
            // Each group is a list of names followed by one type shared by all of them.
            Set<String> newVariableNames = Variable.parseListOfNewOnesWithNoSuffix();
            TypeExpression newVariableTypes = TypeExpression.parseOne();
            for (String nextName: newVariableNames)
                variables.add(TransientVariable.newOne(nextName, newVariableTypes));
            // After each type only another group, a restriction or the body may follow.
            Parser.nextTokenMustBeOneOf(Token.SEMICOLON, Token.BAR, Token.DOT);
        } while (Parser.acceptedTokenWas(Token.SEMICOLON));
        Predicate test;
        // The restriction and the body are whole predicates, so they absorb every following
        // operator.
        if (Parser.acceptedTokenWas(Token.BAR)) {
            Predicate restriction = Predicate.parse();
            Parser.accept(Token.DOT);
            // The restriction joins the body as \exists x | R . P = x \and P and \forall x | R . P
            // = R \implies P.
            if (quantifier == Token.EXISTS)
                test = AndPredicate.parseRightHandSide(restriction);
            else test = ImplicationPredicate.newOne(restriction, Predicate.parse());
        } else {
            Parser.accept(Token.DOT);
            test = Predicate.parse();
        }
        
// Wrap body of predicate with appropriate tests on types of variables.

        Predicate typeTests = null;
        // Starts from null so one variable gives its test alone, not true \and test.
        for (TransientVariable v: variables)
            typeTests = both(typeTests, v.membershipTest());
        // For x : T this gives \exists as x \in T \and P and \forall as x \in T \implies P.
        if (quantifier == Token.EXISTS)
            test = both(typeTests, test);
        else test = ImplicationPredicate.newOne(typeTests, test);
        
// Unbind variables before handling next predicates and leaving scope.

        for (TransientVariable v: variables)
            v.setAsOutOfScope();
        return new QuantificationPredicate(quantifier,
                                           variables.toArray(new TransientVariable[variables.size()]),
                                           test);
    }

    /**
     * Create an equivalent quantified predicate.
     * It implements the scheme
     *       \forall var : type | test . lhs(var) = expression_at_var
     *  <->
     *       lhs = (\{var : type | test . var |-> expression_at_var \})
     * @param lhs left hand side
     * @param rhs set comprehension
     * @return quantified predicate
     * @throws ConvertionException if conversion fails
     */
    static QuantificationPredicate fromFunctionEquality(VariableExpression lhs,
                                                       SetComprehensionExpression rhs)
      throws ConvertionException {
        TransientVariable var = rhs.getVariable();
        TupleExpression maplet = (TupleExpression)rhs.getSampleElement();
        // The sample must be a maplet whose first component is the bound variable itself.
        assert ((VariableExpression)maplet.element(0)).getVariable() == var;
        TransientVariable[] vars = {var};
        Predicate membership = var.membershipTest();
        Predicate condition = rhs.getPredicate();
        Predicate equality = Predicate.equals(FunctionCallExpression.of(lhs, VariableExpression.of(var)),
                                           maplet.element(1));
        // Builds var \in T \implies (condition \implies lhs(var) = second component).
        Predicate test = ImplicationPredicate.newOne(membership, ImplicationPredicate.newOne(condition,equality)).simplified(false);
        return new QuantificationPredicate(Token.FORALL,vars,test);
    }

    /**
     * Create an equivalent quantified predicate.
     * It implements the scheme
     *    lhs ISIN (\{var : type | test . expression_at_var \})
     *    <->
     *    \exists var : type | test . lhs = expression_at_var
     * @param lhs left hand side
     * @param rhs set comprehension
     * @return quantified predicate
     */
    static QuantificationPredicate fromMembership(Expression lhs,
                                                  SetComprehensionExpression rhs) {
        TransientVariable var = rhs.getVariable();
        Expression type_of_var = rhs.getVariableType().asSet();
        // Builds var \in type \and test \and lhs = sample, bound by \exists.
        Predicate test = both(both(isAMemberOf(var, type_of_var), rhs.getPredicate()),
                              equals(lhs, rhs.getSampleElement()));
        TransientVariable[] vars = {var};
        return new QuantificationPredicate(Token.EXISTS,vars,test);
    }

    /** The type of quantifier. */
    private Token quantifier;

    /** Variables bound by quantifier. */
    private TransientVariable[] variables;

    /** Test to which quantifier is applied. */
    private Predicate test;

    /**
     * Create.
     * @param theQuanitifier E or A
     * @param someVariables variable being bound
     * @param rest to which the quantifier applies
     */
    private QuantificationPredicate(Token theQuanitifier, TransientVariable[] someVariables, Predicate rest) {
        this.quantifier = theQuanitifier;
        this.variables = someVariables;
        this.test = rest;
    }

    /**
     * True if predicate contains an instance of a theorem.
     * @return true if it does
     */
    @Override
    boolean containsTheorems() {
        return test.containsTheorems();
    }

    /**
     * A copy of this QuantificationPredicate.
     * @return copy
     */
    @Override
    QuantificationPredicate copied() {
        TransientVariable[] vl = new TransientVariable[variables.length];
        // Only the array is new; the same variable objects are shared with the copy, while the
        // body is copied.
        System.arraycopy(variables, 0, vl, 0, variables.length);
        return new QuantificationPredicate(quantifier, vl, test.copied());
    }

    /**
     * Negation of this QuantificationPredicate.
     * @return predicate
     */
    @Override
    Predicate negated() {
        // Negates in place and returns this. Type tests stay consistent: \lnot (T \implies P) is T
        // \and \lnot P, the \exists form.
        quantifier = quantifier == Token.EXISTS? Token.FORALL : Token.EXISTS;
        test = test.negated();
        return this;
    }

    /**
     * Full simplification.
     * @param restrictToGlobals true if only globals are relevant
     * @return simpified for position
     * @throws ConvertionException if conversion fails
     */
    @Override
    Predicate simplified(boolean restrictToGlobals)
        throws ConvertionException {
        // The body is always simplified with globals not restricted, whatever the argument.
        test = test.simplified(false);
        // A body known to be constant replaces the whole quantification.
        if (test.isTrue()) return WHICH_IS_TRUE;
        if (test.isFalse()) return WHICH_IS_FALSE;
        return this;
    }

    /**
     * Replace old referring to given expression.
     * Pre-condition: free variables have been prepared for renaming.
     * @param old variable to be replaced
     * @param newExpression to which old refers
     */
    @Override
    void replaceVariable(Variable old, Expression newExpression) {
        // Only the body is rewritten; the bound variables are kept.
        test.replaceVariable(old, newExpression);
    }

    /**
     * Adds any extra declarations needed in the SAL file before a
     * declaration or axiom that uses this expression can be written.
     * @param sal SAL file to receive the extra definitions
     * @throws ConvertionException if any convertion fails
     */
    @Override
    void createEssentialDeclarations(SAL sal)
        throws ConvertionException {
        // The body's declarations come before the bound variables are converted.
        test.createEssentialDeclarations(sal);
        for (TransientVariable v: variables)
            v.convertTo(sal);
    }

    /**
     * Output, includes all variables and bindings.
     * @throws SALException if output fails
     */
    @Override
    void outputInSAL()
        throws SALException {
        // Gives, for two variables, (Q (a : A, b : B) : body).
        Generator.outputSAL(Token.OPENING_ROUND_BRACKET, quantifier);
        for (TransientVariable v: variables)
           Generator.outputSAL(v == variables[0]? Token.OPENING_ROUND_BRACKET : Token.COMMA, v, Token.COLON, v.type());
        Generator.outputSAL(Token.CLOSING_ROUND_BRACKET, Token.COLON, test, Token.CLOSING_ROUND_BRACKET);
    }
}
// QuantificationPredicate{}
