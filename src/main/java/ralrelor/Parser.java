package ralrelor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 *  This class contains utilities for use during parsing, including
 *  management of files, input, output, generation of error messages
 *  and access to the next word/token in a file.
 */

public class Parser {

    static private Set<Character> setOfCharacters( char... characters) {
        Set<Character> result = new HashSet<>();
        for (char c : characters) {
            result.add(c);
        }
        return result;
    }
//   -----------------------------------------------------------------------------------------------------------------

    // ReportFile manages the file in which error messages are placed

    private static class ReportFile {


        private static final String MY_TAB = "   "; // tab replacement in report

        private final static int LINE_MAX = 100; // no of chars in a report line

        private static Path errorReport = null; // the report file

        private static int acceptedLength = 0, questionableLength = 0;

        // we record the contents directly in list; close writes this to a file

        private final static List<String> contentsOfReport = new ArrayList<>();
        private static String currentLine = null;// being accumulated, excluding the newline

        private static boolean lineTooLong = false; // set if any line length > LINE_MAX


        // ---------------------------------------------------------------------------------------------------------

        // must be called to complete output to the report file; any open line plus m
        // are written to the report, then the error is thrown.

        static void closeWithMessage(String m) throws ZException {

            // Everything is buffered in contentsOfReport and written in one go, with the
            // truncation warning placed first.
            if (currentLine != null) contentsOfReport.add(currentLine); // last line left open?

            contentsOfReport.add(m);

            File errorReportFile = errorReport.toFile();
            FileWriter errorReportWriter;
            try { errorReportWriter = new FileWriter(errorReportFile); }
            catch (IOException e) {
                throw new ZException(e.toString() + " when creating the report file " + errorReportFile.getName());
            }
            PrintWriter report = new PrintWriter(errorReportWriter);

            if (lineTooLong) {
                report.println("+++++++++++ This may not be useful because some lines were over " + LINE_MAX +
                                " characters and and have been truncated");

                report.println(); //separator
            }

            for (String s: contentsOfReport) report.println(s);

            try {errorReportWriter.close();}
            catch (IOException e) {throw new ZException("Failed to close Error message file successfully because " + e);}

            // This method always throws. Limitation messages are passed on unprefixed, and
            // everything else is marked as an error in the Z input.
            if (Limitation.caused(m)) throw new ZException(m);

            throw new ZException("Error in the Z input file. " + m);
        }

        // -----------------------------------------------------------------------------------------------------------

        static void newLine() {

            // The line is truncated to LINE_MAX and the fact is recorded. Both column counts
            // restart only when the next line is echoed, so a fault ending this line keeps its place.
            if (currentLine == null) contentsOfReport.add(""); // empty line

            else // ensure it is not too long , truncate if it is
                if (currentLine.length() <= LINE_MAX) contentsOfReport.add(currentLine);

            else {
                contentsOfReport.add(currentLine.substring(0, LINE_MAX));
                lineTooLong = true;
            }
            currentLine = null;
        }

        // -----------------------------------------------------------------------------------------------------------

        static void output(char c) {

            if (currentLine == null) {currentLine = ""; acceptedLength = 0; questionableLength = 0;} // a new line

            if (Character.isWhitespace(c))
                if (c == TAB) {
                    // A tab is written as MY_TAB and counted as already accepted, so carets stay
                    // aligned with the echoed text but a tab is never highlighted.
                    acceptedLength = acceptedLength + MY_TAB.length();
                    currentLine = currentLine + MY_TAB;
                    return;
                } else if (c != SPACE) return;

            currentLine = currentLine + c;
            questionableLength = questionableLength + 1;
        }

        // ---------------------------------------------------------------------------------------------------------

        final static private String BLANK = "                                                                                                                            ";

        final static private String HIGHLIGHT = "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^";

        // underlines the current symbol in the report, then closes it with theMessage

        static void pointToError( String theMessage) throws ZException {

            // The partly echoed line is written first so that the caret line sits directly under
            // it. A line the fault ends is already written, and the blank lines after it are dropped.
            if (currentLine != null) {contentsOfReport.add(currentLine); currentLine = null;}
            else while (!contentsOfReport.isEmpty() && contentsOfReport.get(contentsOfReport.size() - 1).isEmpty())
                contentsOfReport.remove(contentsOfReport.size() - 1);

            // The caret line is blanks for the text already accepted, then one caret per character
            // of the current symbol. For example, accepted 4 and questionable 3 gives "    ^^^".
            // When either count is longer than BLANK or HIGHLIGHT, a character range such as
            // "between character 5 and character 7" is written instead.
            if (acceptedLength < BLANK.length() && questionableLength < HIGHLIGHT.length())

                contentsOfReport.add(BLANK.substring(0, acceptedLength) +
                                        HIGHLIGHT.substring(0, questionableLength));
            else

                contentsOfReport.add("Error occurs between character " + (acceptedLength + 1) + " and character " +
                                        (acceptedLength + questionableLength));

            closeWithMessage(theMessage);
        }

        // when the unreported characters are consumed, the basis for the next highlight is established

        static void startOfSymbol() {

            // Characters of the symbol just finished, plus skipped layout, now count as accepted,
            // so the next highlight covers only the next symbol.
            acceptedLength = acceptedLength + questionableLength; questionableLength = 0;
        }

        // set for the execution of a sequence of tasks; it may be called again to end one sequence and start another

        static void open(Path source) throws ZException
        {
            // All report state is static, so it is reset here, and only one report can be in
            // progress at a time.
            lineTooLong = false; currentLine = null; acceptedLength = 0; questionableLength = 0;
            contentsOfReport.clear();

            String errorName = source.getFileName().toString();

            int dotAt = errorName.lastIndexOf('.');
            if (dotAt < 0) dotAt = errorName.length();

            // The marker goes before the last dot, or at the end if there is none, so "spec.tex"
            // becomes "specerror.tex" in the same directory.
            errorName = errorName.substring(0, dotAt) + "error" + errorName.substring(dotAt);

            errorReport = source.getParent().resolve(errorName);

            // Any report from an earlier run is removed, so a report file exists afterwards only
            // when this run fails.
            try {Files.deleteIfExists(errorReport);}

            catch (IOException x) {
                throw new ZException("Failed to delete earlier error file because " + x);
            }
        }
    }


    // <><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><><>

    private static class SourceFile  {

        private static String currentLine; // of the inputFile
        private static int currentLineIndex, lineCounter;
        private static String fileName;
        private static BufferedReader input;

        private static char lookAhead, lookAheadAhead;
        private static boolean atEndOfFile; // no more input after touch
        private static boolean atEndOfLine; // a line of input is finished after touch

        // From the current line, read the next character, turning whitespace
        // other than spaces and tabs into a space

        private static char read() throws  ZException {
            char c = currentLine.charAt(currentLineIndex);
            // Unusual whitespace such as form feeds is read as a plain space. Tabs are kept so the
            // report can expand them.
            if (Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != TAB) c = SPACE;
            currentLineIndex++;
            return c;
        }

        // read in the next line of SourceFile

        private static void readALine() throws ZException {

            lineCounter++;
            try {currentLine = input.readLine();}
            catch (IOException e) {throw new ZException("Failed whilst reading in line " + lineCounter);}
            currentLineIndex = 0;
        }

        static void acceptCharacter() throws ZException {

            assert !atEndOfFile;

            // The character is echoed before advancing, so the report holds exactly the text
            // consumed so far.
            ReportFile.output(lookAhead); // echo into the report

            if (atEndOfLine) {

                // The open line is closed in the report first. Each empty source line that follows
                // is skipped but adds an empty report line, which keeps report lines in step with
                // source lines.
                do {
                    ReportFile.newLine();
                    readALine();
                } while (currentLine != null && currentLine.length() == 0); //empty line

                if (currentLine == null) // end
                {
                    // At end of input the reader is closed and lookAhead becomes a harmless SPACE.
                    // No further accept is allowed.
                    atEndOfFile = true; close(); lookAhead = SPACE;
                }
                else {
                    lookAhead = read();
                    // On a one-character line atEndOfLine stays true, so the next accept moves
                    // straight on to the following line.
                    if (currentLine.length() != 1) {atEndOfLine = false; lookAheadAhead = read();}
                }
            }
            else {
                lookAhead = lookAheadAhead;
                // Once the index reaches the end of the line, lookAhead holds the line's last
                // character. lookAheadAhead is then left as it was, and followingCharacterIs
                // ignores it because it checks lineOver first.
                if (currentLineIndex == currentLine.length()) atEndOfLine = true;
                else lookAheadAhead = read();
            }
        }

        static void acceptCharacter(Character theCharacter) throws ZException {
            if (lookAhead ==  theCharacter)  acceptCharacter();
            else ReportFile.pointToError("This should have been " + theCharacter);
        }

        static char acceptedCharacter() throws ZException {
            char c = lookAhead; acceptCharacter(); return c;
        }


        static boolean acceptedCharacterWas(Character theCharacter) throws ZException {
            if (lookAhead != theCharacter) return false;
            acceptCharacter(); return true;
        }


        static void open(Path path) throws ZException {

            fileName = path.getFileName().toString(); // for use in reporting

            // lineCounter is incremented before each read, so the first line is line 1.
            lineCounter = 0;

            if (!Files.exists(path)) {
                throw new ZException("There is no "+ fileName);
            }

            try {
                input = new BufferedReader(new FileReader(path.toFile()));
            } catch (FileNotFoundException e) {
                throw new ZException("Failed when opening " + fileName);
            }

            readALine();

            // This call always throws because closeWithMessage ends by throwing, so a null
            // currentLine never reaches the length test below.
            if (currentLine == null) reportACatastrophicProblemAtCurrentToken("The source file is empty");

            else atEndOfFile = false;

            // A first line shorter than two characters is treated as already at its end. An empty
            // first line gives a SPACE look-ahead, so the real input starts with the next line.
            if (currentLine.length() < 2) {atEndOfLine = true;
                if (currentLine.length() == 0) lookAhead = SPACE;
                else                           lookAhead = read();
                lookAheadAhead = SPACE;
            }
            else {atEndOfLine = false; lookAhead = read(); lookAheadAhead = read();}

        }

        /**
         *  Closes this input file.
         */

        static void close() throws ZException {

            try {input.close();}

            catch (IOException e) {throw new ZException("Failed to close input file successfully because "
                    + e.toString());}
        }


        static boolean exhausted() {return atEndOfFile;}


        static char leadingCharacter() {return lookAhead;}


        static char followingCharacter() {return lookAheadAhead;}

        static boolean lineOver() {return atEndOfLine;}

        /**
         * True right after a new line is loaded: the two look-ahead reads of a longer line leave
         * the index at 2, and the one read of a one-character line leaves it at 1. A two-character
         * line keeps the index at 2 once its first character is accepted, but its end is then
         * reached. Words, numbers and comments stop here, so none of them runs on into the next line.
         */
        static boolean atStartOfLine() {return currentLineIndex == 2 && !atEndOfLine || currentLineIndex == 1 && currentLine.length() == 1;} // only the look-ahead characters of a new line read


        static String lineCount() {
            return "line " + lineCounter + " of " + fileName;
        }


        /**
         *  Skips characters up to AND INCLUDING c.
         */

        static void skipUpToAndIncluding(char c) throws ZException {

            // End of input before c is reported, since acceptCharacter may not be called there.
            while (lookAhead != c) {
                if (atEndOfFile) reportACatastrophicProblemAtCurrentToken("There should have been a " + c + " before the end of the file");
                acceptCharacter();
            }

            acceptCharacter();
        }

    }


    // LEXER package that turns items in the source file into tokens


    private static class Lexer  {

        final private static char BACK_SLASH = '\\';

        final private static char BEGIN_BRACKET = '{', END_BRACKET = '}';

        final private static char COLON = ':', EQUATE = '=', EQUALS = '=', LEFT_ANGLE_BRACKET = '<',
                RIGHT_ANGLE_BRACKET = '>', PERIOD = '.', INVERSE = '^';

        private static boolean leadingCharacterIs(char c) {

            return SourceFile.leadingCharacter() == c;
        }

        private static boolean leadingCharacterIsAlphabetic() {

            return Character.isAlphabetic(SourceFile.leadingCharacter());
        }

        private static boolean leadingCharacterIsNumeric() {

            return Character.isDigit(SourceFile.leadingCharacter());
        }

        private static boolean followingCharacterIs(char c) {

            if (SourceFile.exhausted()) return false;
            if (SourceFile.lineOver()) return false;
            return SourceFile.followingCharacter() == c;
        }

        // -------------------------------------------------------------------------------------------------------------

        private static String acceptedWord() throws ZException{

            assert leadingCharacterIsAlphabetic() :
                    "\"" + SourceFile.leadingCharacter() + "\"";

            String w = String.valueOf(SourceFile.acceptedCharacter()); //first character

            while ( ! SourceFile.atStartOfLine() &&
                    ( leadingCharacterIsAlphabetic() || leadingCharacterIsNumeric() ||
                            leadingCharacterIs(UNDERSCORE) || (leadingCharacterIs(BACK_SLASH) &&
                            followingCharacterIs(UNDERSCORE)) )) {

                // A backslash followed by an underscore is the escaped underscore, so the
                // backslash is dropped and "a\_b" becomes "a_b".
                if (leadingCharacterIs(BACK_SLASH))  SourceFile.acceptCharacter();

                w = w + SourceFile.acceptedCharacter();
            }
            // a word may end in one of the suffixes, and nat_ may be followed by +

            if (SUFFIXES.contains(SourceFile.lookAhead) || (SourceFile.lookAhead == '+' && w.equals("nat_")))
                w = w + SourceFile.acceptedCharacter();

            // Both checks throw, so a word containing "__" or of 65 or more characters never
            // reaches the caller.
            reportAnErrorIf(w.contains(SYSTEM_MARKER), Limitation.SYSTEM_CODE);
            // reservation of word system
            reportAnErrorIf(w.length() >= 65, Limitation.IDENTIFIER_TOO_LONG);

            return w;
        }

        // -------------------------------------------------------------------------------------------------------------

        private static void incomingNumber() throws ZException {

            assert leadingCharacterIsNumeric();

            String s = String.valueOf(SourceFile.acceptedCharacter()) ;  // first character

            while (!SourceFile.atStartOfLine() && leadingCharacterIsNumeric())
                s = s + SourceFile.acceptedCharacter();

            try {NextToken.setTo(new Integer(s));}
            catch (NumberFormatException x) {reportAnError("This number is too large");}
        }

        // -------------------------------------------------------------------------------------------------------------

        // A backslash starts a tagged word, a \begin{...} or \end{...} bracketed word, or a tagged symbol;
        // formatting instructions are skipped

        private static void incomingToken() throws ZException {

            Token t;

            SourceFile.acceptCharacter();

            // A backslash followed by a space is layout and gives no token, so setNextToken keeps
            // looking.
            if (SourceFile.acceptedCharacterWas(SPACE)) return;

            if (leadingCharacterIsAlphabetic()) {

                String word = acceptedWord();

                if ( word.equals("begin") || word.equals("end") ) {
                    SourceFile.acceptCharacter(BEGIN_BRACKET);

                    if (leadingCharacterIsAlphabetic())
                        t = word.equals("begin") ? Token.beginBracketedWord(acceptedWord()) : Token.endBracketedWord(acceptedWord());
                    else t = Token.UNKNOWN;

                    // For a malformed begin or end, no closing bracket is expected.
                    if (t == Token.UNKNOWN) {NextToken.setTo(t); return;}  // Such as \end#
                    // bracketed formatting instructions keep their brackets for skipping below
                    if (t != Token.FORMATTINGFOLLOWEDBYBRACKETS && t != Token.FORMATTINGUSINGBRACKETS)
                        SourceFile.acceptCharacter(END_BRACKET);
                }  else t = Token.taggedWord(word);   // not begin or end

                // The text up to and including the next '}' is discarded.
                if (t == Token.FORMATTINGFOLLOWEDBYBRACKETS || t == Token.BEGINCLASS) SourceFile.skipUpToAndIncluding(END_BRACKET);

                else if (t == Token.FORMATTINGUSINGBRACKETS) {
                    SourceFile.skipUpToAndIncluding(BEGIN_BRACKET);
                    // The '}' that matches the skipped '{' must later be dropped rather than
                    // become a token, and this count records that.
                    curlyBracketsToIgnore++;
                }

                else if (t != Token.FORMATTING) NextToken.setTo(t);
            }

            else  NextToken.setTo(Token.taggedSymbol(SourceFile.acceptedCharacter()));
        }

        // -------------------------------------------------------------------------------------------------------------

        private static int curlyBracketsToIgnore = 0;

        private static void setNextTokenToTheOneAtStartOfStreamIfAny() throws ZException {

            final char COMMENT_MARKER = '%';

            if (SourceFile.exhausted()) {

                NextToken.setTo(Token.ENDOFFILE); return;
            }

            switch (SourceFile.leadingCharacter()) {
                // layout is skipped

                case TAB :
                case SPACE  :
                // '~' is treated like a space.
                case '~' : SourceFile.acceptCharacter(); break;

                // A comment runs to the end of the line or the end of the file, whichever comes
                // first.
                case COMMENT_MARKER :  SourceFile.acceptCharacter();   // start of comment

                    while ( !SourceFile.exhausted() && !SourceFile.atStartOfLine()) SourceFile.acceptCharacter();

                    break;

                case BACK_SLASH : incomingToken(); break;

                case PERIOD : SourceFile.acceptCharacter();
                    // Two dots give UPTO and a single dot gives INDEX_POINT.
                    if (SourceFile.acceptedCharacterWas(PERIOD)) NextToken.setTo(Token.UPTO);
                    else NextToken.setTo(Token.INDEX_POINT); break;

                case COLON :  SourceFile.acceptCharacter();
                    // Both characters are checked before any is consumed, so "::" not followed by
                    // '=' yields a COLON, and the second ':' is read as the next token.
                    if (leadingCharacterIs(COLON) && followingCharacterIs(EQUATE)) {
                        SourceFile.acceptCharacter(); SourceFile.acceptCharacter();
                        NextToken.setTo(Token.FREEDEF);
                    } else NextToken.setTo(Token.COLON);
                    break;

                case LEFT_ANGLE_BRACKET :  SourceFile.acceptCharacter();

                    if (SourceFile.acceptedCharacterWas(EQUALS)) NextToken.setTo(Token.LE);
                    else NextToken.setTo(Token.LT);
                    break;

                case EQUALS : SourceFile.acceptCharacter();
                    if (SourceFile.acceptedCharacterWas(EQUALS)) NextToken.setTo(Token.MEANS);
                    else NextToken.setTo(Token.EQUALS);
                    break;

                case RIGHT_ANGLE_BRACKET :   SourceFile.acceptCharacter();

                    if (SourceFile.acceptedCharacterWas(EQUALS)) NextToken.setTo(Token.GE);
                    else NextToken.setTo(Token.GT);
                    break;

                // ^{-1} is the inverse and ^{+1} the transitive closure; others not allowed

                case INVERSE :
                    SourceFile.acceptCharacter();

                    if  (leadingCharacterIs('{') && followingCharacterIs('-'))

                    {SourceFile.acceptCharacter(); SourceFile.acceptCharacter();

                        // The single & evaluates both tests, so a '}' is still consumed even when
                        // the '1' is missing.
                        if (SourceFile.acceptedCharacterWas('1') & SourceFile.acceptedCharacterWas('}'))
                            NextToken.setTo(Token.INVERSE);
                        else NextToken.setTo(Token.UNKNOWN);
                    }

                    else if (leadingCharacterIs('{') && followingCharacterIs('+'))
                    {SourceFile.acceptCharacter(); SourceFile.acceptCharacter();
                        if (SourceFile.acceptedCharacterWas('1') & SourceFile.acceptedCharacterWas('}'))
                            NextToken.setTo(Token.TRANSITIVE_CLOSURE);
                        else NextToken.setTo(Token.UNKNOWN);
                    }

                    else  NextToken.setTo(Token.UNKNOWN);

                    break;

                case END_BRACKET  :

                    // A '}' that closes a skipped formatting bracket is consumed silently, and any
                    // other '}' is a symbol token.
                    if (curlyBracketsToIgnore > 0) {
                        SourceFile.acceptCharacter();

                        curlyBracketsToIgnore--;
                    }
                    else NextToken.setTo(SourceFile.acceptedCharacter());

                    break;

                default: if (leadingCharacterIsAlphabetic()) NextToken.setTo(acceptedWord()); // for keywords & ?
                else if (leadingCharacterIsNumeric()) incomingNumber();
                else  NextToken.setTo(SourceFile.acceptedCharacter());

            } // case
        }

        /**     Reads the next word/symbol into NextToken, skipping
         *  layout, comments and formatting instructions.
         */

        static void setNextToken() throws ZException {

            NextToken.unSet();

            // Layout, comments and formatting leave the token unset, so the loop repeats until a
            // real token, or ENDOFFILE, has been set.
            do
            {ReportFile.startOfSymbol();  setNextTokenToTheOneAtStartOfStreamIfAny();}

            while ( NextToken.isUnset());

        }

    }


/*  Lexer
    -----------------------------------------------------------------------------------------------------------------*/

//          NextToken Package
//          -----------------

    private static class NextToken  {

        static Token theToken = null;
        static String theWord = null;
        static Integer theNumber = null;

        static int asNumber() {
            assert theNumber != null; return theNumber;
        }
        static String asWord() {
            assert theWord != null; return theWord;
        }

        static boolean is(Token t) {return theToken == t;}

        static boolean hasSuffix() {
            assert theWord != null;
            // Only the last character can be a suffix, because acceptedWord appends at most one.
            return SUFFIXES.contains(theWord.charAt(theWord.length()-1));
        }

        static void setTo(Token t) {assert t != null;

            theWord = null; theNumber = null; theToken = t;
        }

        static void setTo(String s) {
            // Z vocabulary takes priority over SAL reserved words, and anything else is a new
            // word. theWord is kept in every case, so keywords also count as words.
            if (zed.vocabularyContains(s)) theToken = zed.meaningOf(s);

            else if (SAL.containsReservedWord(s)) theToken = Token.SAL_RESERVED_WORD;

            else theToken = Token.NEWWORD;

            theWord = s; theNumber = null;
        }

        static void setTo(int i) {
            theToken = Token.SOMENUMBER; theWord = null; theNumber = i;
        }

        static void setTo(char c) throws ZException {setTo(Token.symbol(c));}

        static boolean isUnset() {return theToken == null;}

        static void unSet() {
            theToken = null; theWord = null; theNumber = null;
        }



    }

    static private Zed zed;

    /**
     *  Adds the meaning of the given identifier to the dictionary.
     */

    static void setMeaning(String id, SyntacticElement s) throws ZException {
        zed.addToDictionary(id,s);
    }


    static void accept(Token theToken) throws ZException {

        if (nextTokenIs(theToken)) Lexer.setNextToken();

        else reportAnError("This should have been " + theToken.inWords());

    }


    static void acceptToken() throws ZException {
        Lexer.setNextToken();
    }

    static boolean acceptedTokenWas(Token t) throws ZException {

        if (! nextTokenIs(t)) return false; Lexer.setNextToken(); return true;

    }

    static Token acceptedToken() throws ZException {

        Token t = nextToken(); Lexer.setNextToken(); return t;
    }

    static Token acceptedTokenFrom(Token... tokens) throws ZException {

        // Only checked when assertions are enabled, and otherwise whatever token is next is
        // accepted.
        assert nextTokenIsOneOf(tokens);

        Token t = nextToken(); Lexer.setNextToken(); return t;
    }


    /*  Assumes that nextToken is a word so does not have to worry about the null case   */

    static String acceptedWord() throws ZException {

        String w = NextToken.asWord(); Lexer.setNextToken(); return w;
    }


    static String acceptedWordWithNoSuffix() throws ZException {

        nextTokenMustBe(Token.NEWWORD);

        nextWordCannotHaveASuffix("An identifier with a suffix cannot be used here");

        String w = NextToken.asWord(); Lexer.setNextToken(); return w;
    }

    static SyntacticElement meaningOfAcceptedWord() throws ZException {

        SyntacticElement w = meaningOfNextWord(); Lexer.setNextToken(); return w;
    }


    /**
     * At end of input every call yields ENDOFFILE again, so the loop ends there only if ENDOFFILE
     * is among tokens.
     */
    static void ignoreCommentaryUpto(Token... tokens) throws ZException {
        while (! nextTokenIsOneOf(tokens)) Lexer.setNextToken();

    }

    static Token nextToken() {return NextToken.theToken;}


    static boolean nextTokenIs(Token token) {
        return NextToken.is(token);
    }


    static boolean nextTokenIsOneOf(Token... tokens) {

        for (Token t : tokens)
            if (NextToken.is(t)) return true;
        return false;
    }


    static boolean nextTokenIsOneOf(EnumSet<Token> tokens) {

        return tokens.contains(NextToken.theToken);

    }


    static void nextTokenMustBe(Token token) throws ZException {

        if (nextTokenIs(token)) return;
        reportAnError("This should have been " + token.inWords());
    }


    /**
     *  Requires the next token (acts as lookahead) to be one of tokens
     */

    static void nextTokenMustBeOneOf(Token... tokens) throws ZException {

        if (nextTokenIsOneOf(tokens)) return;

        String message = "";

        for (Token t: tokens) {

            // The message is built so that every earlier " or" becomes a comma and the first comma
            // becomes the prefix. For tokens A, B, C this gives " or A", then ", A or B", then ",
            // A, B or C", and finally "This should have been A, B or C".
            message = message.replaceFirst(" or", ",") + " or " + t.inWords();
        }
        reportAnError(message.replaceFirst(",", "This should have been"));

    }

    /**
     * Given that nextToken is a number, returns its value
     */

    static int nextNumber() throws ZException {

        return NextToken.asNumber();
    }

    /**
     *  Returns the dictionary entry for the next word.
     */

    static SyntacticElement meaningOfNextWord() throws ZException {
        return zed.dictionaryEntryFor(NextToken.asWord());
    }

    /**
     *  Given that nextToken is a word, returns its spelling
     */

    public static String nextWord() throws ZException {
        return NextToken.asWord();
    }

    static boolean nextTokenIsWord() {

        return NextToken.theWord != null;
    }


    static void nextWordCannotHaveASuffix(String error) throws ZException {

        assert nextTokenIsOneOf(Token.NEWWORD, Token.IDENTIFIER);

        reportAnErrorIf(NextToken.hasSuffix(), error);

    }


    /**
     *  Just what it says; (current) input file closed, reporting,
     *  then processing of that input abandoned.
     */

    private static void reportACatastrophicProblemAtCurrentToken(final String errorMessage) throws ZException {

        SourceFile.close(); ReportFile.pointToError(errorMessage);
    }


    /**
     *  Like reportACatastrophicProblemAtCurrentToken but without
     *  pointing at the current token.
     */

    private static void reportAnErrorBeforeCurrentToken(String errorMessage) throws ZException {

        // Used when the fault lies in text already passed, so no caret is drawn under the current
        // token.
        SourceFile.close(); ReportFile.closeWithMessage(errorMessage);
    }


    private static void warnAboutCurrentToken(String warning) {

        // This only shows a message. Processing carries on, and the report file is not touched.
        JOptionPane.showMessageDialog(null, "Ignoring incorrect Z. On " + SourceFile.lineCount() + " " + warning);
    }


    static void reportAnEarlierError(String theMessage) throws ZException {reportAnErrorBeforeCurrentToken(theMessage);}
    static void reportAnEarlierError(Limitation l) throws ZException
    {reportAnEarlierError(l.messageReport());}


    static void reportAnEarlierErrorIf(boolean test, String theMessage) throws ZException {

        if (!test) return;

        reportAnEarlierError(theMessage);
    }


    static void reportAnEarlierErrorUnless(boolean test, String theMessage) throws ZException {

        if (test) return;

        reportAnEarlierError(theMessage);
    }


    static void reportAnEarlierErrorUnless(boolean test, Limitation l) throws ZException {

        if (test) return;

        reportAnEarlierError(l);
    }


    /**
     *  Reports errorMessage and stops processing the current input
     *  file, with no concession to syntax.
     */

    static void reportAnError(String errorMessage) throws ZException {

        // A "This should..." error raised at a token for an unsupported feature is reported as
        // that limitation instead of as a syntax error.
        if (errorMessage.startsWith("This should") && nextTokenIs(Token.NOT_IMPLEMENTED_REAL))
            reportAnError(Limitation.REAL);

        else if (errorMessage.startsWith("This should") && nextTokenIs(Token.NOT_IMPLEMENTED_PIPE))
            reportAnError(Limitation.SCHEMA_PIPING);

        else reportACatastrophicProblemAtCurrentToken(errorMessage);

    }


    static void reportAnError(Limitation l) throws ZException {

        reportACatastrophicProblemAtCurrentToken(l.messageReport());
    }


    static void reportAnErrorIf(boolean test, String errorMessage) throws ZException {

        if (test) reportACatastrophicProblemAtCurrentToken(errorMessage);
    }

    static void reportAnErrorIf(boolean test, Limitation l) throws ZException {

        if (test) reportAnError(l);
    }

    /**
     * Reports l with each XXX in its message replaced by replacement.
     */
    static void reportAnErrorIf(boolean test, Limitation l, String replacement) throws ZException {

        // Every "XXX" in the limitation's message is replaced before it is reported.
        if (test) reportACatastrophicProblemAtCurrentToken(l.messageReport().replace("XXX", replacement));
    }

    static void reportAnErrorUnless(boolean test, String errorMessage) throws ZException {

        if (!test) reportACatastrophicProblemAtCurrentToken(errorMessage);
    }

    static void reportAnErrorUnless(boolean test, Limitation l) throws ZException {

        if (!test) reportAnError(l);
    }


    static void warnAbout(String message) {
        warnAboutCurrentToken(message);
    }


    static void initializeWith(Path source, Zed z) throws ZException {

        zed = z;

        // The report must be opened before the source file, because opening the source can already
        // report an empty file.
        ReportFile.open(source);

        SourceFile.open(source);

        // This primes the one-token look-ahead that all accept and nextToken methods read.
        Lexer.setNextToken();
    }

    private final static char SPACE = ' ', TAB = '\t', UNDERSCORE = '_';
    private final static Set<Character> SUFFIXES = setOfCharacters('?','\'', '!');

    public final static String SYSTEM_MARKER = "__"; // identifiers in the Z input may not contain this
}
