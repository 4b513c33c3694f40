package com.ralnonor.xmlparser;

/**
 * Checked exception with no message or state; only its type matters.
 */
public final class EndOfParseException extends Exception
{   

} // End of the EndOfParseException class.
