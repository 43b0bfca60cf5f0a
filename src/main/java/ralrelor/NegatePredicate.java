package ralrelor;

/**
 * This is a predicate which is the negation of one other Predicate.
 */
class NegatePredicate extends Predicate {

  /**
   * This holds the Predicate we have negated.
   */
  private Predicate argument;

  /**
   * This is the continuation and completion of parsing a negation.
   * 
   * @return The new Predicate,
   * @throws ZException
   *           Just passed up.
   */
  static Predicate parseOne() throws ZException {
    return new NegatePredicate(Predicate.parseAfter(Token.ISNT));
  }

  /**
   * This is the way we may legally declare one of these objects.
   *
   * @param p
   *          The Predicate to be used as an argument to negate.
   * @return A [[NegatePredicate]] object encapsulating the given One.
   */
  static NegatePredicate of(final Predicate p) {
    return new NegatePredicate(p);
  }

  /**
   *
   * @return The argument of this negation
   */
  Predicate getArgument() {
    return this.argument;
  }

  /**
   *
   * @param p
   *          The Predicate to be negated.
   */
  private NegatePredicate(final Predicate p) {
    this.argument = p;
  }

  @Override
  boolean containsTheorems() {
    return false;
  }

  /**
   * The copy of this is the negation of a copy of the argument.
   *
   * @return A [[NegatePredicate]] object encapsulating a copied Predicate.
   */
  @Override
  Predicate copied() {
    return new NegatePredicate(this.argument.copied());
  }

  /**
   * When you take the negation of a negation you net the argument of the
   * negation.
   *
   * @return The contained argument.
   */
  @Override
  Predicate negated() {
    // The argument itself is returned, not a copy, so both share it.
    return this.argument;
  }

  /**
   * Theorems can't be negated.
   *
   * @param restrictingGlobals
   *          True if we are trying to limit the values of the globals.
   * @return A [[Predicate]] which is the simplified form of this.
   * @throws ConvertionException
   *           If the argument contains theorems.
   */
  @Override
  Predicate simplified(final boolean restrictingGlobals) throws ConvertionException {
    if (restrictingGlobals) {
      // When restricting globals the negation is pushed into the argument, for example flipping a
      // membership test, so it can still restrict globals. The theorem check is not made on this
      // path.
      return this.argument.negated().simplified(restrictingGlobals);
    } else {
      this.argument = this.argument.simplified(restrictingGlobals);
      // The check is made after simplification, so theorems that simplification removes are
      // allowed.
      ConvertionException.reportIf(this.argument.containsTheorems(), "Theorems can't be negated");
      // A double negation collapses to the inner predicate.
      if (this.argument instanceof NegatePredicate) {
        return ((NegatePredicate) this.argument).getArgument();
      }
      // The constants are matched by identity, so only the shared WHICH_IS_TRUE and WHICH_IS_FALSE
      // objects are folded.
      if (this.argument == WHICH_IS_TRUE) {
        return WHICH_IS_FALSE;
      }
      if (this.argument == WHICH_IS_FALSE) {
        return WHICH_IS_TRUE;
      }
    }
    return this;
  }

  /**
   * We must pass this call on.
   */
  @Override
  void replaceVariable(final Variable oldOne, final Expression newOne) {
    this.argument.replaceVariable(oldOne, newOne);
  }

  /**
   * Tell our internall parameter to declare what it need.
   *
   * @param sal
   *          A context to pass to the argument.
   * @throws ConvertionException
   *           Just passed up.
   */
  @Override
  void createEssentialDeclarations(SAL sal) throws ConvertionException {
    this.argument.createEssentialDeclarations(sal);
  }

  /**
   * Anything but a simple value being negated is protected with brackets.
   *
   * @throws SALException
   *           Just passed through.
   */
  @Override
  void outputInSAL() throws SALException {
    // Only a simple value follows ISNT directly.
    if (!(this.argument instanceof SimplePredicate)) {
      Generator.outputSAL(Token.ISNT, Token.OPENING_ROUND_BRACKET, this.argument, Token.CLOSING_ROUND_BRACKET);
    } else {
      Generator.outputSAL(Token.ISNT, this.argument);
    }
  }
}
