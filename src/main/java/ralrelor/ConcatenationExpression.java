/*
 * Parses and represents a sequence concatenation, and rewrites it into simpler forms before SAL
 * output. The static starting method reads the right operand once the left sequence has been
 * parsed, then builds the node. The operator field records whether the node is a full
 * CONCATENATION, an INSERT of a single element in front of a sequence, or an APPEND of a single
 * element after one. Inserts and appends are only made by simplified, from explicit singleton
 * operands. Output hands the operator and both operands to the sequence context.
 */
package ralrelor;

import java.util.EnumSet;
import java.util.List;

/**
 * A concatenation of two sequences.
 *
 * <Sequence> := Sequence Brackets |
 * <Sequence> CONCATENATION | <Sequence> APPEND | <Sequence> INSERT |
 * top of precedence |
 */
class ConcatenationExpression extends InfixExpression implements SequenceInterface, FunctionInterface,
RelationInterface, SetInterface {

    /**
     * Operators passed to Expression.parseOnly when the right operand of a concatenation is read.
     */
    final static EnumSet<Token> HIGHER_PRECEDENCE =
        EnumSet.of(Token.RANSUB, 
        Token.RANRES, Token.DOMRES, Token.DOMSUB, 
        Token.UNION, Token.DIFFERENCE, Token.INTERSECTION,
        Token.OVERRIDE,
        Token.INDEX_POINT);


    /**
     * Precondition: the left operand has already been parsed and the next token is CONCATENATION;
     * anything else is reported as a parse error.
     */
    static ConcatenationExpression starting(final Expression left) throws ZException {
        Parser.reportAnErrorUnless(left.isASequence(), "This should have been a sequence");
        Parser.reportAnErrorIf(left.isComplexSetComprehension(), Limitation.COMPLEX_SET_COMPREHENSIONS);
        Parser.accept(Token.CONCATENATION);
        final Expression right = Expression.parseOnly(HIGHER_PRECEDENCE);
        Parser.reportAnErrorIf(right.isComplexSetComprehension(), Limitation.COMPLEX_SET_COMPREHENSIONS);
        // Checked before construction, so the constructor's mostGeneralOf always combines
        // compatible operand types.
        left.typeMustBeCompatibleWith(right.type());
        return new ConcatenationExpression(left, Token.CONCATENATION, right);
        
    }

    @Override
    Predicate testThatItContains(final Expression e) {
        // A value is taken to be contained in the concatenation when it is a member of either
        // operand.
        return Predicate.either(Predicate.isAMemberOf(e, getLhs()), Predicate.isAMemberOf(e, getRhs()));
    }

    private Token operator;

    private Token operator() {
        return this.operator;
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

    /**
     * The result type depends on which side is a whole sequence. CONCATENATION takes the most
     * general of both operand types. INSERT takes the right type, because its left side is a
     * single element. APPEND takes the left type for the same reason.
     */
    ConcatenationExpression(final Expression left, final Token op, final Expression right) {
        switch(op) {
        case CONCATENATION:
            this.setInfix(left, right, Type.mostGeneralOf(left, right));
            break;
        case INSERT:
            this.setInfix(left, right, right.type());
            break;
        case APPEND:
            this.setInfix(left, right, left.type());
            break;
        default:
            break;
        }
        this.operator = op;
    }

    /**
     * Copies another concatenation, including its operator.
     */
    ConcatenationExpression(final InfixExpression other) {
        // The cast requires that other is itself a ConcatenationExpression; any other infix
        // expression fails here.
        this.copyClassVariablesOf(other);
        this.operator = ((ConcatenationExpression)other).operator();
    }

    /**
     * The left operand as a sequence: the element of an INSERT is put in brackets.
     */
    Expression lhsAsSequence() {
        return operator == Token.INSERT ? BracketedExpression.of(List.of(getLhs()), type()) : getLhs();
    }

    /**
     * The right operand as a sequence: the element of an APPEND is put in brackets.
     */
    Expression rhsAsSequence() {
        return operator == Token.APPEND ? BracketedExpression.of(List.of(getRhs()), type()) : getRhs();
    }

    @Override
    Expression simplified() throws ConvertionException {
        // The operands are simplified first, so the checks below see their reduced forms, for
        // example an operand that has just become empty.
        this.simplifyOperands();
        // An insert or append, made below, holds an element and is not simplified again.
        if (this.operator != Token.CONCATENATION) {
            return this;
        }
        // Removes an empty operand; for example, an empty sequence concatenated with s gives s.
        if (this.getLhs() instanceof EmptyExpression) {
            return this.getRhs();
        }
        if (this.getRhs() instanceof EmptyExpression) {
            return this.getLhs();
        }
        // When both sides are constant, the join is done during conversion and yields a single
        // sequence constant.
        if (this.getLhs() instanceof ConstantExpression && this.getRhs() instanceof ConstantExpression) {
            return ConstantExpression.of(SequenceConstant.joining(SequenceConstant.from(this.getLhs()),
                SequenceConstant.from(this.getRhs())));
        }
        // For an explicit left side: a singleton becomes an INSERT of its only element before the
        // right side. If both sides are explicit, the result is a single bracketed list.
        if (this.getLhs().isAnExplicitSet()) {
            final ExplicitSetExpression explicitLhs = (ExplicitSetExpression) this.getLhs();
            if (explicitLhs.isSingleton()) {
                return new ConcatenationExpression(explicitLhs.onlyElement(), Token.INSERT, this.getRhs());
            }
            if (this.getRhs().isAnExplicitSet()) {
                return BracketedExpression.concatinationOf(explicitLhs.asBracketedExpression(),
                    ((ExplicitSetExpression) this.getRhs()).asBracketedExpression());
            }
        }
        // A singleton on the right becomes an APPEND of its only element. A left side that is not
        // explicit is checked here too.
        if (this.getRhs().isAnExplicitSet()) {
            final ExplicitSetExpression explicitRhs = (ExplicitSetExpression) this.getRhs();
            if (explicitRhs.isSingleton()) {
                return new ConcatenationExpression(this.getLhs(), Token.APPEND, explicitRhs.onlyElement());
            }
        }
        return this;
    }

    @Override
    Expression copied() {
        return new ConcatenationExpression(this);
    }


    @Override
    void outputInSAL() throws SALException {
        // Both operands are output as stored, so for INSERT and APPEND the element side is passed
        // unbracketed, together with the operator.
        Contexts.outputUse(Token.SEQUENCE, this.type(), this.operator, this.getLhs(), this.getRhs());
    }

}
