/*
 * Collects error messages for a named operation; it counts as a success exactly when no error has
 * been added.
 */
package com.landavex.sonargraph.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class OperationResult
{
    private final List<String> m_errors;
    private final String m_name;

    public OperationResult()
    {
        m_errors = new ArrayList<>();
        m_name = "";
    }

    public OperationResult(String name)
    {
        m_errors = new ArrayList<>();
        m_name = name;
    }

    public void addError(final String message)
    {
        m_errors.add(message);
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * The stack trace of t is appended to the message after a newline, so a single entry may span
     * many lines.
     */
    public void addError(final String message, final Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        m_errors.add(message + "\n" + sw.toString());
    }

    /**
     * Returns the internal list itself, so changes made through it alter this result's success
     * state.
     */
    public List<String> getErrors()
    {
        return m_errors;
    }

    /**
     * Copies the other result's errors onto this one without changing the other; the name is not
     * merged.
     */
    public void addMessagesFrom(final OperationResult other)
    {
        m_errors.addAll(other.m_errors);
    }

    public boolean isSuccess()
    {
        return m_errors.isEmpty();
    }

    public boolean isFailure()
    {
        return !m_errors.isEmpty();
    }
}
