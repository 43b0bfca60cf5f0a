package ralrelor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A [[LocalVariable]] is one which may need the name of its schema as a prefix
 * to be unique.
 */
class LocalVariable extends Variable {
  /**
   * The name of the enclosing schema, used as a prefix when one is required.
   */
  private String possiblePrefix;

  /**
   * Create the objects which represent the usages of those variables.
   *
   * @param schemaName
   *          The name of the current context to be used as the prefix when
   *          needed to guarantee uniqueness.
   * @param names
   *          An ordered set of Local variables names.
   * @param type
   *          The shared type of all the new variables.
   * @return The new variables in the order of their names.
   * @throws ZException
   *           Just passed up.
   */
  static Set<LocalVariable> newOnesCalled(final String schemaName, final Set<String> names,
      final Type type) throws ZException {
    // A LinkedHashSet keeps the variables in the same order as the names.
    final Set<LocalVariable> theNewOnes = new LinkedHashSet<>();
    for (String name : names) {
      final LocalVariable newOne = new LocalVariable(schemaName, name, type);
      Parser.setMeaning(name, newOne);
      // A Z output decoration becomes a SAL-legal suffix, so "out!" becomes "out_'".
      newOne.setIdentifier(name.replace("!", "_'"));
      theNewOnes.add(newOne);
    }
    return theNewOnes;
  }

  /**
   * Make the identifier use the prefix, unless an artificial identifier has
   * already been set.
   */
  void mustUsePrefix() {
    // An identifier that is already artificial is kept, so calling this more than once has no
    // further effect.
    if (this.hasArtificialIdentifier()) {
      return;
    }
    this.setArtificialIdentifier(this.possiblePrefix, identifier());
  }

  /**
   *
   * @param prefix
   *          The name of our enclosing context so it can be used as a prefix
   *          of the name.
   * @param zed
   *          The name as it is declared in a schema. It may have one of Z's
   *          magic suffices.
   * @param type
   *          The type of our value.
   */
  LocalVariable(final String prefix, final String zed, final Type type) {
    // The last character decides the sort, so zed must not be empty or charAt throws.
    this.makeItsSortDependOnSuffix(zed.charAt(zed.length() - 1));
    this.possiblePrefix = prefix;
    setType(type);
  }
}
