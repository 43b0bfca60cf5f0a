package ralrelor;

import java.util.EnumSet;
import java.util.List;

/**
 * Expressions of the form <code>\head seq</code>, <code>\front seq</code>,
 * <code>\last seq</code> and <code>\tail seq</code>.
 *
 */
class PartOfSequenceExpression
    extends MonadicExpression
    implements SequenceInterface, FunctionInterface, RelationInterface, SetInterface,
               NumericInterface {

    /**
     * Decides the result type: HEAD and LAST give an element, TAIL and FRONT give a sequence of
     * the same type as the argument.
     */
    private ThePart thePart;

    static PartOfSequenceExpression of(Token t,  Expression e)
        throws ZException {
        // Only these four tokens have a matching ThePart constant, so any other token would make
        // valueOf fail.
        assert EnumSet.of(Token.HEAD, Token.TAIL, Token.FRONT, Token.LAST).contains(t);
        Parser.reportAnErrorUnless(e.isASequence(),
                "This can only be applied to a sequence");
        Parser.reportAnErrorIf(e.isComplexSetComprehension(),
                Limitation.COMPLEX_SET_COMPREHENSIONS);
        // Relies on ThePart constants having the same names as their tokens; outputInSAL maps back
        // the same way.
        return new PartOfSequenceExpression(ThePart.valueOf(t.name()), e);
    }


    /**
     * Types of part.
     */
    private enum ThePart {
        /**
         * \head expression.
         */
        HEAD(true) {
            <T> T head(List<T> aSequence) {
                // get(0) throws on an empty list; simplified() reports an empty argument before a
                // part is applied.
                return aSequence.get(0);
            }

        	@Override
        	Expression appliedTo(final SequenceConstant aSequence) {
                return ConstantExpression.of(head(aSequence.elements()));
            }

        	@Override
        	Expression appliedTo(final BracketedExpression aSequence) throws ConvertionException {
                // The first listed expression itself becomes the result, not a constant wrapping
                // it.
                return head(aSequence.contents());
            }

        	@Override
        	Expression appliedTo(final ConcatenationExpression aSequence) {
                // The head of a concatenation is taken from its left operand only.
                return new PartOfSequenceExpression(HEAD, aSequence.lhsAsSequence());
            }
        },

        /**
         * \tail expression.
         */
        TAIL(false) {
        	<T> List<T> tail(List<T> aSequence) {
                // subList is a view backed by the given list, not a separate list, e.g. [a, b, c]
                // gives [b, c].
                return aSequence.subList(1, aSequence.size());
            }

        	@Override
        	Expression appliedTo(final SequenceConstant aSequence) {
                // Guards subList(1, 0), which would throw on a constant with no elements.
                if (aSequence.elements().size() < 1) {
                    return EmptyExpression.of(aSequence.type());
                }
                return ConstantExpression.of(SequenceConstant.of(tail(aSequence.elements()), aSequence.type()));
            }

        	@Override
        	Expression appliedTo(final BracketedExpression aSequence) throws ConvertionException {
                // The tail of a one-element list is empty, so return an empty expression rather
                // than bracketing nothing.
                if (aSequence.isSingleton()) {
                    return EmptyExpression.of(aSequence.type());
                }
                // Simplified again so a remaining single element or constant contents can reduce
                // further.
                return BracketedExpression.of(tail(aSequence.contents()), aSequence.type()).simplified();
            }

        	@Override
        	Expression appliedTo(final ConcatenationExpression aSequence) {
                // The tail of a concatenation is the tail of its left operand followed by its right.
                return new ConcatenationExpression(new PartOfSequenceExpression(TAIL, aSequence.lhsAsSequence()),
                    Token.CONCATENATION, aSequence.rhsAsSequence());
            }
        },

        /**
         * \front expression.
         */
        FRONT(false) {
        	<T> List<T> front(List<T> aSequence) {
                // Drops the last element, e.g. [a, b, c] gives [a, b]; an empty list would give
                // subList(0, -1) and throw.
                return aSequence.subList(0,aSequence.size() - 1);
            }

        	@Override
        	Expression appliedTo(final SequenceConstant aSequence) {
                // Guards front of a constant with no elements.
                if (aSequence.elements().size() < 1) {
                    return EmptyExpression.of(aSequence.type());
                }
                return ConstantExpression.of(SequenceConstant.of(front(aSequence.elements()), aSequence.type()));
            }

        	@Override
        	Expression appliedTo(final BracketedExpression aSequence) throws ConvertionException {
                // The front of a one-element list is empty.
                if (aSequence.isSingleton()) {
                    return EmptyExpression.of(aSequence.type());
                }
                return BracketedExpression.of(front(aSequence.contents()), aSequence.type()).simplified();
            }

        	@Override
        	Expression appliedTo(final ConcatenationExpression aSequence) {
                // The front of a concatenation is its left operand followed by the front of its right.
                return new ConcatenationExpression(aSequence.lhsAsSequence(), Token.CONCATENATION,
                    new PartOfSequenceExpression(FRONT, aSequence.rhsAsSequence()));
            }
        },

        /**
         * \last expression.
         */
        LAST(true) {
        	<T> T last(List<T> aSequence) {
                // Index size - 1 is the last element; an empty list throws here.
                return aSequence.get(aSequence.size() - 1);
            }

        	@Override
        	Expression appliedTo(final SequenceConstant aSequence) {
                return ConstantExpression.of(last(aSequence.elements()));
            }

        	@Override
        	Expression appliedTo(final BracketedExpression aSequence) throws ConvertionException {
                return last(aSequence.contents());
            }

        	@Override
        	Expression appliedTo(final ConcatenationExpression aSequence) {
                // The last element of a concatenation is taken from its right operand only.
                return new PartOfSequenceExpression(LAST, aSequence.rhsAsSequence());
            }
        };

        /**
         * True if this part of a sequence is a single element rather
         * than a sequence.
         */
        private boolean singleElement;

        /**
         * True if this part of a sequence is a single element rather
         * than a sequence.
         * @return true if singleElement
         */
        boolean singleElement() {
            return singleElement;
        }

        /**
         * Action for arbitrary length sequence.
         * @param aSequence
         *        sequence to which this applies
         * @return result
         */
        abstract Expression appliedTo(final SequenceConstant aSequence);

        /**
         * Action for possibly unknown length sequence.
         * @param aSequence
         *        sequence to which this applies
         * @return result
         * @throws ConvertionException
         *         if simplification fails
         */
        abstract Expression appliedTo(final BracketedExpression aSequence)
            throws ConvertionException;

        /**
         * Action for a concatenation.
         * @param aSequence
         *        concatenation to which this applies
         * @return result
         */
        abstract Expression appliedTo(final ConcatenationExpression aSequence);


        /**
         * Create with given constraints.
         * @param isSingleElement singleElement
         */
        private ThePart(final boolean isSingleElement) {
            singleElement = isSingleElement;
        }
    } // ThePart{}

    /**
     * @return sequence type of extracted part
     */
    @Override
    public SequenceType sequence() {
        // Each typed view below casts type(), so it throws ClassCastException unless the extracted
        // part really is of that kind.
        return (SequenceType)type();
    }

    /**
     * @return element type of extracted part (if it is a sequence)
     */
    @Override
    public Type elementType() {
        return sequence().elementType();
    }

    /**
     * @return function type of extracted part
     */
    @Override
    public FunctionType function() {
        return (FunctionType)type();
    }

    /**
     * @return relation type of extracted part
     */
    @Override
    public RelationType relation() {
        return (RelationType)type();
    }

    /**
     * @return type of pair of types in extracted part
     */
    @Override
    public PairType memberPair() {
        return relation().memberPair();
    }

    /**
     * @return left type of extracted part
     */
    @Override
    public Type left() {
        return relation().left();
    }

    /**
     * @return right type of extracted part
     */
    @Override
    public Type right() {
        return relation().right();
    }

    /**
     * @return set type of extracted part
     */
    @Override
    public SetType set() {
        return (SetType)type();
    }

    /**
     * @return type of elements in extracted part
     */
    @Override
    public Type memberType() {
        return set().memberType();
    }

    /**
     * @return number type of extracted part
     */
    @Override
    public NumberType number() {
        // A limited simple type carries its number type inside, so unwrap it before falling back
        // to a direct cast.
        if (type() instanceof LimitOnSimpleType) {
           return ((LimitOnSimpleType)type()).number();
        }
        return (NumberType)type();
    }

    /**
     * @return lower bound of extracted part
     */
    @Override
    public NumericConstant lowerBound() {
        return this.number().lowerBound();
    }

    /**
     * @return upper bound of extracted part
     */
    @Override
    public NumericConstant upperBound() {
        return this.number().upperBound();
    }

    /**
     * @return lowest integer in extracted part
     */
    @Override
    public int lowestInteger() {
        return this.number().lowestInteger();
    }

    /**
     * @return highest integer in extracted part
     */
    @Override
    public int highestInteger() {
        return this.number().highestInteger();
    }

    /**
     * Create with given type.
     * @param aPart of sequence
     * @param aSequence to which this is applied
     */
    private PartOfSequenceExpression(final ThePart aPart, final Expression aSequence) {
        super();
        this.thePart = aPart;
        // The argument must already have sequence type; of() checks this, otherwise this cast
        // throws.
        SequenceType t = (SequenceType) aSequence.type();
        // A single-element part takes the element type, any other part keeps the whole sequence
        // type.
        if (thePart.singleElement())
            setMonadic(aSequence, t.elementType());
        else
           setMonadic(aSequence, t);
    }

    /**
     * Simplified form, applying the part directly where the argument is known.
     * @return re-written expression
     * @throws ConvertionException
     *        if any convertion fails
     */
    @Override
    Expression simplified()
        throws ConvertionException {
        // The argument is simplified first so the emptiness check and the tests below see its
        // reduced form.
        this.simplifyArgument();
        // All four parts treat an empty argument as a conversion error.
        ConvertionException.reportIf(argumentIsEmpty(),
            "\\" + thePart.toString().toLowerCase() +
            " cannot be applied to an empty Sequence");
        // Tried in this order: constant, bracketed list, concatenation; any other argument leaves
        // the expression unchanged.
        if (this.argumentIsConstant())
            return thePart.appliedTo(SequenceConstant.from(argument()));
        else if (argument() instanceof BracketedExpression)
            return thePart.appliedTo((BracketedExpression)argument());
        else if (argument() instanceof ConcatenationExpression)
            return thePart.appliedTo((ConcatenationExpression)argument()).simplified();
        else
            return this;
    }

    /**
     * A copy of this expression.
     * @return copy of this expression
     */
    @Override
    Expression copied() {
        // Copies the argument but keeps the same part, so the copy has the same type.
        return new PartOfSequenceExpression(thePart, this.argument().copied());
    }

    /**
     * Adds any extra declarations needed in the SAL file before a
     * declaration or axiom that uses this expression can be written.
     * @param aSAL SAL file to receive the extra definitions
     * @throws ConvertionException if any convertion fails
     */
    @Override
    void createEssentialDeclarations(final SAL aSAL)
        throws ConvertionException {
        // Declarations for the argument and its type must exist before this expression's own type
        // is converted.
        this.argument().createEssentialDeclarations(aSAL);
        this.argumentType().willBeUsedIn(aSAL);
        this.convertTypeToSAL();
    }

    /**
     * Outputs this expression to current SAL file.
     * @throws SALException if output fails
     */
    @Override
    void outputInSAL()
        throws SALException {
        // Written as a use of the sequence context, with the operation token named after the part.
        Contexts.outputUse(Token.SEQUENCE, Token.valueOf(thePart.name()), this.argument());
    }
} // PartOfSequenceExpression{}
