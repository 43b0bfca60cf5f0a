package ralrelor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;

/**
 * Each value of this one is an aspect of the Z language which is not (yet)
 * supported.
 */
public enum Limitation {
  /**
   * Function application is not translated when the range of the function is
   * boolean.
   */
  BOTTOMED_BOOLEAN("every use of the function context for functions whose range is boolean"),
  /**
   * Set comprehensions whose elements are more than a single variable are only
   * translated in a few contexts.
   */
  COMPLEX_SET_COMPREHENSIONS("complex explicit set expressions (where elements are more than"
      + " just a single variable) except in a limited number contexts"),
  /**
   * Two explicit sequences which together are longer than the maximum sequence
   * length can't be concatenated.
   */
  CONCATENATION_TOO_LONG("the concatination of two explicit sequences which together are"
      + " longer than " + SequenceType.maximumLength()),
  /**
   * Only constants of Given or numeric types are translated.
   */
  CONSTANTS("constants unless they are of Given or numeric types but"
      + " it probably should"),
  /**
   * Constructed schemas are not part of the publically released version.
   */
  CONSTRUCTED_SCHEMAS(true),
  /**
   * A total function can't be made empty.
   */
  EMPTY_TOTAL_FUNCTION("making a total function empty because it doesn't make sense"),
  /**
   * Explicit sets above a certain size are not translated.
   */
  EXPLICIT_SET("explicit sets with more than XXXX elements"),
  /**
   * Functions can't be used as the range of other functions.
   */
  FUNCTION_AS_RANGE("the use of functions as the range of other fuctions because"
      + " I don't know how to create a bottomed function"),
  /**
   * Identifiers longer than 65 characters are not converted.
   */
  IDENTIFIER_TOO_LONG("identifiers longer than 65 characters"),
  /**
   * Image can't be applied to a concatenation as there is nowhere to put the
   * overflow test.
   */
  IMAGE_CONCATENATION("image applied to a concatenation as there is nowhere to put the"
      + " overflow test"),
  /**
   * Inverses of sequences are not part of the publically released version.
   */
  INVERSES_OF_SEQUENCE(true),
  /**
   * [[LITERAL_SETS]] of anything other than integers or Free or Given constants
   */
  LITERAL_SETS("literal sets of anything other than integers "
      + "or Free or Given constants"),
  /**
   * The limitation that there is a Specification with no Schema in it
   */
  NO_STATE_SCHEMA("specifications with no schemas"),
  /**
   * Schema piping is not part of the publically released version.
   */
  SCHEMA_PIPING(true),
  /**
   * There are no real numbers in the translation.
   */
  REAL("real numbers and there are no plans to include them"),
  /**
   * Currently we don't translate recursive definitons in Free Types
   */
  RECURSION_IN_FREE_TYPES("recursive definitions in Free Types because SAL can't cope with them"),
  /**
   * Redeclaring a state or global variable is not translated.
   */
  REDECLARING_STATE_VARIABLES("redeclaring state or global variables because"
      + " it is such a bad idea I won't translate it"),
  /**
   * Sequences are not supported by any version.
   */
  SEQUENCES(false),
  /**
   * Set comprehensions must have a predicate on the right of the bar.
   */
  SET_COMPREHENSION_WITHOUT_A_PREDICATE_AFTER_THE_BAR(
      "set comprehensions with anything other than a predicate on the right hand side"),
  /**
   * Expressions involving two set minima or maxima are not translated.
   */
  SET_EXTREME("expressions involving two set minima or maxima"),
  /**
   * Set maxima or minima can't be compared with equals or not equals.
   */
  SET_EXTREME_EQUALITY("comparisons using equals or not equals for set maxima or minima"),
  /**
   * Identifiers may not contain __ as it is used as a system code in the
   * translation.
   */
  SYSTEM_CODE("identifiers which include __ because it is used as a system code in"
      + " the translation"),
  /**
   * The Two_Literal_Sets limitation is not sorted yet.
   */
  TWO_LITERAL_SETS("the use of two variable literal sets in the same XXX");
  /**
   * Every report line starts and ends with this marker, and caused() finds report lines only by
   * this prefix, so changing it changes which lines are recognised.
   */
  private static final String MARKER = " ++++ ";
  private static final String VERSION = "The current";
  private static final String DOESNT_SUPPORT = " version of the Z to SAL parser does not support ";
  private static final String EMAIL_US
      = " but if you emil us your Z we can probably translate it.";
  /**
   * A bit of English describing this limit.
   */
  private final String message;
  /**
   * True when every version has the limitation; false when only the publically released version
   * has it and the message invites users to email their Z.
   */
  private final boolean anyVersion;

  /**
   * This is the copnstructor for this enmumeration.
   *
   * @param text
   *          The long form of the limitation found in the translated file.
   */
  private Limitation(final String text) {
    // A limitation given as text applies to every version.
    this.message = text;
    this.anyVersion = true;
  }

  /**
   * This is the copnstructor for this enumeration.
   *
   * @param publicOnly
   *          When this is true then we will invite users to email us their Z as
   *          only the publically released version has this limitation.
   */
  private Limitation(final boolean publicOnly) {
    // The text comes from the constant's name, so SCHEMA_PIPING reads as "schema piping".
    this.message = name().toLowerCase().replaceAll("_", " ");
    // Passing true gives the public-only wording with the email invitation; passing false gives
    // the every-version wording.
    this.anyVersion = !publicOnly;
  }

  /**
   * For each limitation the program may stop there is a message describing that
   * limitation.
   *
   * @return The whole message.
   */
  private String message() {
    // For REAL this gives "The current version of the Z to SAL parser does not support real
    // numbers and there are no plans to include them."
    if (this.anyVersion) {
      return VERSION + DOESNT_SUPPORT + this.message + '.';
    }
    return VERSION + " publically released" + DOESNT_SUPPORT + this.message + EMAIL_US;
  }

  /**
   * This is the method to use to create the line to be inserted into the
   * translated document when the translation has failed for this reason.
   *
   * @return A line which be inserted into the translated text.
   */
  String messageReport() {
    // The marker is placed first so that caused() picks out the line.
    return MARKER + message() + " " + MARKER;
  }

  /**
   * @param s
   *          A line from a Text being translated.
   * @return True iff this is a report inserted because of a limitation.
   */
  static boolean caused(final String s) {
    // A marker later in the line does not count.
    return s.startsWith(MARKER);
  }

  /**
   * This is just a program to rebuild the big file describing the current set
   * of limitations.
   * 
   * @param args
   *          Ignored.
   * @throws IOException
   *           Just passed up.
   */
  public static void main(final String[] args) throws IOException {
    // The file is written to the working directory and replaces any existing file of that name.
    final Path limitationsReport = Paths.get("Limitations.txt");
    // Every message must be plain ASCII, because a character outside it makes the write fail with
    // an IOException.
    try (BufferedWriter writer = Files.newBufferedWriter(limitationsReport, Charset.forName("US-ASCII"))) {
      // An EnumSet iterates in declaration order, so the file lists the limitations in the order
      // they are declared above.
      for (Limitation l : EnumSet.allOf(Limitation.class)) {
        writer.write(l.message());
        writer.newLine();
      }
    }
  }
}
