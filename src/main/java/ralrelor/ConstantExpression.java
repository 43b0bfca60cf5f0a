/*
 * Wraps one parsed Constant as an expression and takes its type from that constant when it is
 * built. The node never changes: simplified, copied and replaceVariable all return the same
 * object. It answers the numeric, set, relation and sequence views by casting its type. As an
 * explicit set, it answers singleton and subset questions during conversion. Where it can, it
 * settles them as WHICH_IS_TRUE or WHICH_IS_FALSE; otherwise it builds an equality predicate.
 * Before output, createEssentialDeclarations converts the constant's type for SAL.
 */
package ralrelor;

/**
 * An expression based on a constant
 *
 * PartialFunction := Function - (PartialFunction - Function)
 * Funciton := member ... member;
 * member := Pair
 *
 * <Relation> :=
 * | <Function>
 * |  <Relation>  - <Function>
 *
 */
class ConstantExpression extends Expression implements SequenceInterface, FunctionInterface,
RelationInterface, SetInterface, NumericInterface, ExplicitSetExpression {



    static ConstantExpression of(Constant c) {
        return new ConstantExpression(c);
    }

    /**
     * A convenience form that wraps an int as a NumericConstant, as cardinality uses it.
     */
    static ConstantExpression of(int i) {
        return of(NumericConstant.of(i));
    }

    /**
     * Returns a FreeExpression for a constant that needs a subscript;
     * any other constant becomes a ConstantExpression.
     */
    static Expression parseOne() throws ZException {
        // A constant that needs a subscript is wrapped as a FreeExpression and not as a
        // ConstantExpression.
        Constant c = Constant.parse(); // will only get one 
        if (c instanceof FreeConstantWhichNeedsSubscript) {
            return FreeExpression.of(c);
        }
        else {
            return of(c);
        }
    }

    @Override
    Expression cardinality() throws ConvertionException {
        // The cardinality is known during conversion; for example, a set constant with three
        // elements gives the constant 3.
        return of(SetConstant.from(this).size());
    }


    /**
     * the constant of the expression.
     */
    private Constant constant;

    Constant constant() {
        return this.constant;
    }

    @Override
    public NumberType number() {
        // A limited simple type is unwrapped to its underlying number type.
        if (this.type() instanceof LimitOnSimpleType) {
            return ((LimitOnSimpleType)this.type()).number();
        }
        else {
            return (NumberType) this.type();
        }
    }

    @Override
    public NumericConstant lowerBound() {
        // A single value, so the lower and upper bounds are the same constant; lowestInteger and
        // highestInteger likewise both give its integer value.
        return (NumericConstant) this.constant;
    }

    @Override
    public NumericConstant upperBound() {
        return (NumericConstant) this.constant;
    }

    @Override
    public int lowestInteger() {
        return this.constant.integerValue();
    }

    @Override
    public int highestInteger() {
        return this.constant.integerValue();
    }

    @Override
    public SequenceType sequence() {
        return (SequenceType) this.type();
    }

    @Override
    public Type elementType() {
        return this.sequence().elementType();
    }

    @Override
    public FunctionType function() {
        return (FunctionType) this.type();
    }

    @Override
    public RelationType relation() {
        return (RelationType) this.type();
    }

    @Override
    public PairType memberPair() {
        return this.relation().memberPair();
    }

    @Override
    public Type left() {
        return this.relation().left();
    }

    @Override
    public Type right() {
        return this.relation().right();
    }

    @Override
    public SetType set() {
        return (SetType) this.type();
    }

    @Override
    public Type memberType() {
        return this.set().memberType();
    }


    @Override
    public BracketedExpression asBracketedExpression() {
        // Set constants are converted element by element; any other constant is wrapped whole.
        if (this.constant instanceof SetConstant) {
            return BracketedExpression.from((SetConstant) this.constant);
        }
        return BracketedExpression.from(this);
    }

    @Override
    public boolean firstElementOfTuplesIsConstant() {
        return true;
    }

    @Override
    public boolean isSingleton() {
        // The constant's own size decides this, so a size of 1 means a singleton.
        return (this.constant.size() == 1);
    }

    @Override
    public int size() {
        return ((SetConstant)this.constant).size();
    }

    @Override
    public Predicate testIsSubsetOf(final Expression e) throws ConvertionException {
        // A strict subset needs e to have more entries than this set. For example, sizes 3 and 3
        // give false at once; otherwise the non-strict test decides.
        if (((ExplicitSetExpression)e).size() <= this.size()) {
            return Predicate.WHICH_IS_FALSE;
        }
        else {
            return this.testIsSubsetOfOrEqualTo(e);
        }
    }

    @Override
    public Predicate testIsSubsetOfOrEqualTo(Expression e) throws ConvertionException {
        if (SetConstant.from(this).elements() == null) // a whole type is tested by its values
            return of(SetConstant.from(this).listed()).testIsSubsetOfOrEqualTo(e);
        // If e has fewer entries than this set, it cannot hold every element.
        if (((ExplicitSetExpression)e).size() < this.size()) {
            return Predicate.WHICH_IS_FALSE;
        }
        // With two constants, each element of this set is looked up in e, and the first one
        // missing gives false.
        if (e instanceof ConstantExpression) {
            final SetConstant c = SetConstant.from(e);
            for (Constant x: SetConstant.from(this).elements()) {
                if (!(c.contains(x))) {
                    return Predicate.WHICH_IS_FALSE;
                }
            }
            return Predicate.WHICH_IS_TRUE;
        }
        else {
            // Otherwise e is treated as a bracketed list. Each constant x needs an equal element.
            // A constant equal to x settles it and drops any pending alternatives. A non-constant
            // element adds an "x equals it" alternative; with neither, x is missing.
            BracketedExpression bigger = (BracketedExpression)e;
            // Example: this set {1, 2} against the list containing 1 and y. For 1 the check is
            // settled as true; for 2 it becomes "2 equals y". The result is both of those. An
            // empty set leaves result null, and the test is then true.
            Predicate result = null;
            // all constants in result
            for (Constant x: SetConstant.from(this).elements()) {
                Predicate subResult = null;
                for (Expression eb: bigger.contents()) {
                    if (!(eb instanceof ConstantExpression)) {
                        subResult = Predicate.either(subResult, Predicate.equals(of(x), eb));
                    }
                    else if (x.isEqualTo(Constant.from(eb))) {
                        subResult = Predicate.WHICH_IS_TRUE;
                        break;
                    }
                }
                if (subResult == null) {
                    return Predicate.WHICH_IS_FALSE;
                }
                result = Predicate.both(result, subResult);
            }
            if (result == null) {
                return Predicate.WHICH_IS_TRUE;
            }
            else {
                return result;
            }
        }
    }

    @Override
    public Expression onlyElement() {
        // Returns the first element in iteration order, so it is meant for singletons, sets or
        // sequences. An empty one trips the assertion and returns null.
        for (Constant c: this.constant instanceof SequenceConstant ? ((SequenceConstant)this.constant).elements()
                : ((SetConstant)this.constant).elements()) {
            return of(c);
        }
        assert(false);
        return null;
    }

    private ConstantExpression(final Constant c) {
        this.constant=c;
        // The type is fixed from the constant here; createEssentialDeclarations later replaces the
        // constant's type with its SAL form.
        this.assignType(c.type());
    }



    @Override
    Expression simplified() throws ConvertionException {
        return this;
    }

    @Override
    ConstantExpression copied() {
        // Returning the same object means that all copies share one Constant, so converting its
        // type for SAL affects every copy.
        return this;
    }

    @Override
    Expression replaceVariable(final Variable oldOne, final Expression newOne) {
        return this;
    }


    @Override
    void createEssentialDeclarations(final SAL sal) throws ConvertionException {
        // Constant.convertTo returns at once after its first call, so a constant used many times
        // is converted only once.
        this.constant.convertTo(sal);
    }

    @Override
    void outputInSAL() throws SALException {
        Generator.outputSAL(this.constant);
    }
}
