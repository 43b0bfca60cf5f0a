package ralrelor;

/**
 * An expression made of an operator applied to a single argument.
 */
abstract class MonadicExpression extends Expression {

  /**
   * This is the argument to the operator. It is monadic so there are no others.
   */
  private Expression argument;

  /**
   * In English:
   * 
   * <pre>
   * head, last, tail or front of sequence
   * domain, range of relation
   * distributed intersection or union of set of sets
   * first or second element of a pair
   * number of elements
   * maximum or minimum element of set
   * unary minus
   * </pre>
   * 
   * @return True if the next token starts a prefix monadic expression.
   * @throws ZException
   *           Just passed up.
   */
  static boolean isAboutToStart() throws ZException {
    // This list must match the cases in parsePrefix. A token listed here but missing there reaches
    // the assert and returns null.
    return Parser.nextTokenIsOneOf(Token.DISTRIBUTED_INTERSECTION, Token.DISTRIBUTED_UNION,
        Token.DOMAIN, Token.FIRST, Token.FRONT, Token.HASH, Token.HEAD, Token.LAST, Token.MAX,
        Token.MIN, Token.MINUS, Token.RANGE, Token.SECOND, Token.TAIL);
  }

  /**
   * [[IDENTITY]] of a homogenous relation
   * <p>
   * inverse of a binary relation
   * <p>
   * reflexive transitive closure of a set of homogeneous tuples
   * <p>
   * transitive closure of a homogeous binary relation.
   * 
   * @return True if the next token is a postfix monadic operator.
   */
  static boolean isAboutToFinish() {
    // Only the inverse is handled separately in parsePostfix; the other three postfix tokens go to
    // ClosureExpression.
    return Parser.nextTokenIsOneOf(Token.IDENTITY, Token.INVERSE, Token.REFLEXIVE_TRAN_CLOSURE,
        Token.TRANSITIVE_CLOSURE);
  }

  /**
   * Parse one of the items from this class and all items with higher precedence
   * that could preceed it.
   *
   * @return An expression which may or may not have ended mid-expression.
   * @throws ZException
   *           Just passed up.
   */
  static Expression parseParameter() throws ZException {
    // Prefix operators nest through parsePrefix, so "# dom f" parses as # applied to dom f.
    if (isAboutToStart()) {
      return parsePrefix();
    }
    final Expression operand = parseSimpleExpression();
    // Function application binds tighter than a prefix operator, so "head f x" is head applied to
    // f x.
    if (operand.isAFunction() && Expression.isAboutToStart()) {
      return FunctionCallExpression.parseAfter(operand);
    }
    // Indexing is tried only when no function application was parsed.
    if (Parser.nextTokenIs(Token.INDEX_POINT)) {
      return IndexedExpression.parseAfter(operand);
    }
    return operand;
  }

  /**
   * This is the code to parse an expression which starts with one of the
   * relevant tokens.
   *
   * @return An Expression
   * @throws ZException
   *           Just passed through.
   */
  static Expression parsePrefix() throws ZException {
    assert isAboutToStart();
    // The operator token is consumed before its operand is parsed.
    final Token token = Parser.acceptedToken();
    // The operand may contain prefix operators, function application and indexing, but no infix
    // operators.
    final Expression operand = parseParameter();
    switch (token) {
      case HEAD:
      case LAST:
      case TAIL:
      case FRONT:
        return PartOfSequenceExpression.of(token, operand);
      case DOMAIN:
      case RANGE:
        return FunctionSideExpression.of(token, operand);
      case DISTRIBUTED_INTERSECTION:
      case DISTRIBUTED_UNION:
        return DistributedSetExpression.of(token, operand);
      case HASH:
        return CardinalityExpression.of(operand);
      case FIRST:
      case SECOND:
        return IndexedExpression.of(token, operand);
      case MAX:
      case MIN:
        return SetExtremeExpression.of(token, operand);
      case MINUS:
        return NegativeExpression.of(operand);
      default:
        // This is unreachable while isAboutToStart and these cases list the same tokens.
        assert (false);
        return null;
    }
  }

  /**
   * This is the code to parse an expression which is applied to a parameter and
   * ends with one of the relevant tokens.
   * 
   * @param operand
   *          The parameter, possibly already acted upon by a function or
   *          indexing.
   * @return An Expression
   * @throws ZException
   *           Just passed through.
   */
  static Expression parsePostfix(final Expression operand) throws ZException {
    if (Parser.nextTokenIs(Token.INVERSE)) {
      return InverseExpression.of(operand);
    }
    return ClosureExpression.starting(operand);
  }

  /**
   *
   * @return The parameter that has been parsed.
   */
  Expression argument() {
    return this.argument;
  }

  /**
   *
   * @return True iff the argument is a known value.
   */
  boolean argumentIsConstant() {
    return (this.argument instanceof ConstantExpression);
  }

  /**
   *
   * @return True if after a simplification the parameter can be seen to be
   *         empty.
   */
  boolean argumentIsEmpty() {
    return (this.argument instanceof EmptyExpression);
  }

  /**
   *
   * @return True iff this apples to a sequence.
   */
  boolean argumentIsSequence() {
    return this.argument.isASequence();
  }

  /**
   *
   * @return The type of the contained parameter.
   */
  Type argumentType() {
    return this.argument.type();
  }

  /**
   * This sets the argument and the type of the result.
   * 
   * @param a
   *          The expression which will become our argument
   * @param t
   *          The resulting type.
   */
  void setMonadic(final Expression a, final Type t) {
    this.argument = a;
    // The argument and the result type are set together, so subclasses call this instead of
    // setting them separately.
    assignType(t);
  }

  /**
   * This replaces the the argument with a simpler version.
   *
   * @throws ConvertionException
   *           Just passed up.
   */
  void simplifyArgument() throws ConvertionException {
    argument = argument.simplified();
  }

  /**
   * {@inheritDoc} The replacement is made in the argument.
   */
  @Override
  Expression replaceVariable(final Variable oldOne, final Expression newOne) {
    // The replacement may return a new expression, so the argument must be reassigned.
    argument = argument.replaceVariable(oldOne, newOne);
    return this;
  }

  /**
   * {@inheritDoc} The argument's declarations are made and our type adjusted.
   */
  @Override
  void createEssentialDeclarations(SAL sal) throws ConvertionException {
    argument.createEssentialDeclarations(sal);
    // Our own type is converted only after the argument has made its declarations.
    assignType(this.type().asUsedIn(sal));
  }
}
