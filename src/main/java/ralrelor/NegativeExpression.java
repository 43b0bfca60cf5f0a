package ralrelor;

import java.util.EnumSet;

/**
 * This type of expression represents the unary negation of an
 * [[Expression]] of type Integer.
 */
class NegativeExpression extends MonadicExpression implements NumericInterface {

  /**
   * This is the way to declare an instance.
   *
   * @param e
   *          The expressioon to negate.
   */
  static NegativeExpression of(final Expression e) {
    return new NegativeExpression(e);
  }

  /**
   * The operators which bind more tightly than a unary minus.
   */
  final static EnumSet<Token> HIGHER_PRECEDENCE = EnumSet.of(Token.INDEX_POINT);

  /**
   * This is how we parse a unary minus sign. The operand is parsed at an
   * elevated precedence and must be compatible with Integer.
   *
   * @return An [[NegativeExpression]].
   * @throws ZException
   *           Just passed up.
   */
  static NegativeExpression parseOne() throws ZException {
    Parser.accept(Token.MINUS);
    final Expression operand = Expression.parseOnly(HIGHER_PRECEDENCE);
    // The operand must be compatible with Integer.
    operand.type().mustBeCompatibleWith(NumberType.INTEGER);
    return new NegativeExpression(operand);
  }

  @Override
  public NumberType number() {
    // A limited type reports its underlying number type.
    if (type() instanceof LimitOnSimpleType) {
      return ((LimitOnSimpleType) type()).number();
    }
    return (NumberType) type();
  }

  @Override
  public NumericConstant lowerBound() {
    return NumericConstant.of(number(), this.lowestInteger());
  }

  @Override
  public NumericConstant upperBound() {
    return NumericConstant.of(number(), this.highestInteger());
  }

  @Override
  public int lowestInteger() {
    // The bounds swap when negated, so an argument in 2..5 gives -5..-2. The argument must
    // implement NumericInterface.
    return -((NumericInterface) this.argument()).highestInteger();
  }

  @Override
  public int highestInteger() {
    return -((NumericInterface) this.argument()).lowestInteger();
  }

  /**
   *
   * @param val
   *          The expression being negated.
   */
  NegativeExpression(final Expression val) {
    // The result is typed Integer whatever the argument's type.
    setMonadic(val, NumberType.INTEGER);
  }

  /**
   * A double negation is removed, the negation is pushed into an arithmetic
   * argument where possible and a constant argument is negated directly.
   *
   * @return An expression suitably negated..
   * @throws ConvertionException
   *           Just passed up.
   */
  @Override
  Expression simplified() throws ConvertionException {
    simplifyArgument();
    if (argument() instanceof NegativeExpression) {
      // A double negation gives back the inner argument, so --x becomes x.
      return ((NegativeExpression) argument()).argument();
    }
    // The minus is pushed into the arithmetic expression when it has a negative form.
    if (argument() instanceof ArithmeticExpression && ((ArithmeticExpression) argument()).negativeExists()) {
      return ArithmeticExpression.negativeVersionOf(argument()).simplified();
    }
    if (!argumentIsConstant()) return this;
    // A constant argument is folded into a single constant.
    return ConstantExpression.of(-NumericConstant.from(argument()).value());
  }

  @Override
  NegativeExpression copied() {
    return new NegativeExpression(argument().copied());
  }

  /**
   * An arithmetic argument is put in brackets.
   *
   * @throws SALException
   *           Just passed up.
   */
  @Override
  void outputInSAL() throws SALException {
    // An arithmetic argument is bracketed so that -(a + b) does not become -a + b.
    if (this.argument() instanceof ArithmeticExpression) {
      Generator.outputSAL(Token.MINUS, Token.OPENING_ROUND_BRACKET, this.argument(), Token.CLOSING_ROUND_BRACKET);
    } else {
      Generator.outputSAL(Token.MINUS, this.argument());
    }
  }
}
