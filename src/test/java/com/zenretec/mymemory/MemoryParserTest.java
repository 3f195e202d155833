/*
 * Pins MemoryParser's behaviour in plain JUnit: the type, item and location parse yields for save
 * sentences, questions, assistant prefixes and refused input, plus the keys that normalizeItem
 * produces and the values that scoreMatch returns.
 */
package com.zenretec.mymemory;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryParserTest {
    /**
     * Each assertion's message is the input text, so a failure names the sentence that broke.
     */
    private static void assertParsed(String text, MemoryParser.Type type, String item,
                                     String location) {
        MemoryParser.Result result = MemoryParser.parse(text);
        assertEquals(text, type, result.type);
        assertEquals(text, item, result.item);
        assertEquals(text, location, result.location);
    }

    @Test
    public void saveForms() {
        assertParsed("my keys are in the drawer", MemoryParser.Type.SAVE, "keys", "in the drawer");
        assertParsed("I've kept my passport in the top drawer.", MemoryParser.Type.SAVE,
                "passport", "in the top drawer");
        assertParsed("Remember that my wallet is next to the TV", MemoryParser.Type.SAVE,
                "wallet", "next to the TV");
    }

    @Test
    public void questionForms() {
        // Queries carry an empty location rather than null.
        assertParsed("Where are my keys?", MemoryParser.Type.QUERY, "keys", "");
        assertParsed("where's the charger", MemoryParser.Type.QUERY, "charger", "");
        assertParsed("where did I leave my wallet please?", MemoryParser.Type.QUERY, "wallet", "");
        assertParsed("do you remember where my glasses are", MemoryParser.Type.QUERY, "glasses", "");
    }

    @Test
    public void assistantPrefixesAreStripped() {
        assertParsed("Hey my memory, my glasses are on the table", MemoryParser.Type.SAVE,
                "glasses", "on the table");
        assertParsed("my memory: where is my phone?", MemoryParser.Type.QUERY, "phone", "");
    }

    @Test
    public void vagueOrUncertainSentencesAreRefused() {
        // Null, blank, vague and hedged sentences all give UNKNOWN with empty item and location.
        for (String text : new String[]{null, " ? ", "hello", "my keys are lost",
                "it is in the drawer", "where is it", "I have put my keys probably in the bag"}) {
            assertParsed(text, MemoryParser.Type.UNKNOWN, "", "");
        }
    }

    @Test
    public void synonymsShareAKey() {
        assertEquals("glasses", MemoryParser.normalizeItem("Spectacles"));
        assertEquals("glasses", MemoryParser.normalizeItem("my eye glasses"));
        assertEquals("car keys", MemoryParser.normalizeItem("the car key"));
        // The curly apostrophe is dropped along with case.
        assertEquals("moms bag", MemoryParser.normalizeItem("Mom\u2019s bag"));
    }

    @Test
    public void rankingPutsExactAboveContainedWords() {
        // Singular against plural ignoring case scores 100, a word contained in a longer name
        // scores 74, and the reverse containment or an empty query scores 0.
        assertEquals(100, MemoryParser.scoreMatch("key", "Keys"));
        assertEquals(74, MemoryParser.scoreMatch("keys", "car keys"));
        assertEquals(0, MemoryParser.scoreMatch("car keys", "keys"));
        assertEquals(0, MemoryParser.scoreMatch("", "keys"));
    }
}
