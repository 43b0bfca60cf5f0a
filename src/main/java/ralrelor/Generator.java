package ralrelor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the SAL file. Lines are kept in memory and written when the output is finished: to
 * name.sal on success, or to nameerror.sal on failure. All state is static, and the output calls
 * are re-entrant (an item may output itself through further calls), so spacing and margins are
 * decided item by item.
 */
final class Generator
{
	private Generator() {}

	private static final String INDENT = "   "; // one margin level

	private static final List<String> lines = new ArrayList<>();
	private static final StringBuilder line = new StringBuilder(); // being accumulated, without the newline
	private static Path target = null, errorFile = null; // null while no output is open
	private static int margin = 0, primesSuppressed = 0, letsStarted = 0;
	private static boolean noSpaceNext = false; // the next item is written hard against this line

	/**
	 * Resets all state, so a session left open by an earlier failure is dropped. Any error file
	 * of an earlier run is removed, so one exists afterwards only when this run fails.
	 */
	static void startSALOutput(final Path file) throws SALException
	{
		lines.clear(); line.setLength(0);
		margin = 0; primesSuppressed = 0; letsStarted = 0; noSpaceNext = false;
		target = file;
		final String name = file.getFileName().toString();
		final int dotAt = name.lastIndexOf('.');
		errorFile = file.resolveSibling(name.substring(0, dotAt) + "error" + name.substring(dotAt));
		try { Files.deleteIfExists(errorFile); }
		catch (IOException x) { throw new SALException("Failed to delete earlier error file because " + x); }
	}

	/**
	 * On failure what was written so far goes to the error file, and IO errors are ignored so
	 * that the original report stands. Does nothing when no output is open.
	 */
	static void finishSALOutputSuccessfully(final boolean success) throws SALException
	{
		if (target == null) { return; }
		endLine();
		final Path destination = success ? target : errorFile;
		target = null;
		try { Files.write(destination, lines); }
		catch (IOException x) { if (success) { throw new SALException("Failed to write " + destination + " because " + x); } }
	}

	static void outputSAL(final Object... items) throws SALException
	{
		for (final Object x: items) { output(x); }
	}

	/** The items are appended to the current line, which is then ended. */
	static void outputSALLine(final Object... items) throws SALException
	{
		outputSAL(items);
		endLine();
	}

	/** No space goes after the item, so f( rather than f (. */
	static void outputSALWithoutSpace(final Object item) throws SALException
	{
		output(item);
		noSpaceNext = true;
	}

	/** The items are separated by commas and closed by the bracket matching opening. */
	static void outputBracketed(final Token opening, final Object[] items) throws SALException
	{
		output(opening);
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0) { output(Token.COMMA); }
			output(items[i]);
		}
		switch (opening)
		{
		case OPENING_ROUND_BRACKET: output(Token.CLOSING_ROUND_BRACKET); break;
		case OPENING_SQUARE_BRACKET: output(Token.CLOSING_SQUARE_BRACKET); break;
		default: output(Token.CLOSING_CURLY_BRACKET);
		}
	}

	/** Used for declarations, where x' is declared as x. */
	static void outputAsSALWithoutPrime(final SyntacticElement e) throws SALException
	{
		write(withoutPrime(e.identifier()), false);
		noSpaceNext = false;
	}

	static void outputNewLineInSAL() throws SALException { endLine(); }

	static void outputBlankLineInSAL() throws SALException
	{
		endLine();
		lines.add("");
	}

	/** Separates the assignments after -->: nothing before the first, ; and a new line before the others. */
	static void outputSemicolonAsLineBreakIfNecessary() throws SALException
	{
		if (line.length() == 0) { return; }
		output(Token.SEMICOLON);
		endLine();
	}

	static void increaseMarginOnSALOutput() { margin++; }

	static void decreaseMarginOnSALOutput() { assert margin > 0; margin--; }

	/** A depth count, so nested suppressions do not reinstate primes too early. */
	static void suppressPrimes() { primesSuppressed++; }

	static void reinstatePrimes() { if (primesSuppressed > 0) { primesSuppressed--; } }

	/**
	 * Writes (LET let__n : T = e IN, where n counts the lets started since the last end; the end
	 * closes every bracket opened. The count is set aside while e is written, so a tuple inside e
	 * numbers and closes its own lets. A tuple with free elements that is a plain element of
	 * another such tuple is not handled: its lets would be numbered after the outer ones.
	 */
	static void outputStartOfLetClauseInSAL(final Expression e) throws SALException
	{
		final int started = letsStarted;
		letsStarted = 0;
		outputSAL(Token.OPENING_ROUND_BRACKET, Token.LET, letName(started), Token.COLON, e.type(), Token.EQUALS, e, Token.IN);
		letsStarted = started + 1;
	}

	static void outputLetVariableInSAL(final int index) throws SALException { outputSAL(letName(index)); }

	static void outputEndOfLetClausesInSAL() throws SALException
	{
		for (; letsStarted > 0; letsStarted--) { output(Token.CLOSING_ROUND_BRACKET); }
	}

	private static String letName(final int index) { return SyntacticElement.artificialIdentifierMadeFrom("let", index); }

	/**
	 * Tokens by their SAL text, expressions and predicates by themselves, transient variables by
	 * their generated names, other elements by identifier or, without one, by definition.
	 * Anything else (strings, numbers) as text.
	 */
	private static void output(final Object x) throws SALException
	{
		assert x != null;
		if (x instanceof Token)
		{
			final Token t = (Token) x;
			write(t.inSAL(), t.noSpaceBefore());
			noSpaceNext = t.noSpaceAfter();
		}
		else if (x instanceof Expression) { ((Expression) x).outputInSAL(); }
		else if (x instanceof Predicate) { ((Predicate) x).outputInSAL(); }
		else if (x instanceof TransientVariable) { ((TransientVariable) x).outputUseAsSAL(); }
		else if (x instanceof SyntacticElement)
		{
			final SyntacticElement s = (SyntacticElement) x;
			if (!s.hasIdentifier()) { s.outputDefinitionAsSAL(); return; }
			write(primesSuppressed > 0 ? withoutPrime(s.identifier()) : s.identifier(), false);
			noSpaceNext = false;
		}
		else
		{
			write(String.valueOf(x), false);
			noSpaceNext = false;
		}
	}

	private static String withoutPrime(final String s)
	{
		return s.endsWith("'") ? s.substring(0, s.length() - 1) : s;
	}

	/** The margin goes before the first text of a line, one space before any later text unless either side forbids it. */
	private static void write(final String s, final boolean noSpaceBefore)
	{
		if (line.length() == 0) { for (int i = 0; i < margin; i++) { line.append(INDENT); } }
		else if (!noSpaceBefore && !noSpaceNext && !Character.isWhitespace(line.charAt(line.length() - 1))) { line.append(' '); }
		line.append(s);
	}

	private static void endLine()
	{
		if (line.length() > 0) { lines.add(line.toString()); }
		line.setLength(0);
		noSpaceNext = false;
	}
}
