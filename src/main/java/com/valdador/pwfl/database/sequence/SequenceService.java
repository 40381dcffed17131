package com.valdador.pwfl.database.sequence;

/**
 * Creating and dropping database sequences.
 */
public interface SequenceService {

    /**
     * initialValue is the first value taken; each later value adds incrementSize.
     */
    void createSequence(String sequenceName, int initialValue, int incrementSize);

    /**
     * Drops the sequence; one that does not exist (any more) is left alone.
     */
    void deleteSequence(String sequenceName);
}
