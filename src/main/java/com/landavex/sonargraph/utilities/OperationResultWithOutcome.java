/*
 * Adds a value of type T to an OperationResult; it stays null until setOutcome is called, whether
 * or not errors were recorded.
 */
package com.landavex.sonargraph.utilities;

public class OperationResultWithOutcome<T> extends OperationResult
{
    private T m_outcome;

    public OperationResultWithOutcome(String name)
    {
        super(name);
    }

    public void setOutcome(T outcome)
    {
        m_outcome = outcome;
    }

    public T getOutcome()
    {
        return m_outcome;
    }
}
