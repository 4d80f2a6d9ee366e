package net.peldenex.Eliza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Eliza's replies through the shipped script.
public class ElizaTest {

    private final Eliza eliza = new Eliza(true, "eliza-script.txt");

    // A keyword's pattern fills its reply with the matched words, pronouns turned round, and the
    // same pattern matched again gives its next reply.
    @Test
    public void repliesByPatternInTurn() {
        assertEquals("Why do you feel sad about your job?", eliza.processInput("I feel sad about my job."));
        assertEquals("Do you often feel alone?", eliza.processInput("i FEEL alone"));
    }

    // Of two keywords, the higher-ranked one answers.
    @Test
    public void higherRankWins() {
        assertEquals("How long have you been sorry?", eliza.processInput("Sorry, I am sorry"));
    }

    // A line with no keyword gets a default reply while nothing is saved, then a saved memory.
    @Test
    public void noKeywordGetsMemoryElseDefault() {
        assertEquals("Please go on.", eliza.processInput("hello there"));
        assertEquals("Your mother hates you? Tell me more about your family.",
            eliza.processInput("my mother hates me"));
        assertEquals("Earlier you said your mother hates you.", eliza.processInput("hello there"));
        assertEquals("Tell me more.", eliza.processInput("hello there"));
    }
}
