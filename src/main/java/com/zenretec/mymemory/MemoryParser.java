/*
 * Turns a free-text utterance into a SAVE, QUERY or UNKNOWN result, and supplies the normalized
 * key and match score used for storing and finding items. parse cleans the text, expands
 * contractions and strips a wake phrase, then tries the query patterns before the save patterns,
 * and the first match decides the type. Each candidate item and location goes through save or
 * query, which trim articles and punctuation and return UNKNOWN for vague, overlong or hedged
 * wording. normalizeItem folds case, punctuation and common synonyms so differently phrased names
 * compare equal, and scoreMatch builds on it.
 */
package com.zenretec.mymemory;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognizes only clear memory statements or location questions.
 *
 * Assistant prefixes are first removed, then the parser accepts:
 * - "<item> is <location>"
 * - "<item> are <location>"
 * - "I have kept <item> in <location>"
 * - "Where is <item>?"
 */
public final class MemoryParser {
    public enum Type { SAVE, QUERY, UNKNOWN }

    /**
     * Immutable outcome of parse; UNKNOWN carries empty item and location, and QUERY carries an
     * empty location.
     */
    public static final class Result {
        public final Type type;
        public final String item;
        public final String location;

        private Result(Type type, String item, String location) {
            this.type = type;
            this.item = item;
            this.location = location;
        }
    }

    /**
     * UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    private static final Pattern QUERY = Pattern.compile(
            "^(?:where\\s+(?:is|are)\\s+|where\\s+(?:did|do)\\s+i\\s+" +
                    "(?:put|keep|place|leave|store|hide)\\s+|where\\s+have\\s+i\\s+" +
                    "(?:put|kept|placed|left|stored|hidden)\\s+|(?:find|locate)\\s+)" +
                    "(.+)$", FLAGS);
    /**
     * The lazy item group leaves the final "is"/"are" outside the capture, so "do you remember
     * where my keys are" captures "my keys".
     */
    private static final Pattern REMEMBER_QUERY = Pattern.compile(
            "^(?:do\\s+you\\s+remember|tell\\s+me)\\s+where\\s+(.+?)\\s+(?:is|are)$",
            FLAGS);
    private static final Pattern SAVE_ACTION = Pattern.compile(
            "^(?:(?:please\\s+)?(?:remember|save|note)(?:\\s+that)?\\s+)?" +
                    "(?:i\\s+(?:have\\s+)?(?:kept|put|placed|left|stored|hidden|hid|keep|store)\\s+)(.+)$",
            FLAGS);
    private static final Pattern SAVE_PREFIX = Pattern.compile(
            "^(?:please\\s+)?(?:remember|save|note)(?:\\s+that)?\\s+(.+)$", FLAGS);
    /**
     * The lazy first group splits at the first "is"/"are", so "the bag is on the chair" gives "the
     * bag" and "on the chair".
     */
    private static final Pattern COPULA = Pattern.compile("^(.+?)\\s+(?:is|are)\\s+(.+)$", FLAGS);
    /**
     * Splits at the first preposition and keeps it in group 2, so "keys in the red box" gives
     * "keys" and "in the red box".
     */
    private static final Pattern LOCATION = Pattern.compile(
            "^(.+?)\\s+((?:in|on|under|inside|behind|beside|near|at|by|with|below|above|into|within|" +
                    "between|next\\s+to|in\\s+front\\s+of)\\s+.+)$", FLAGS);
    private static final Pattern LOCATION_START = Pattern.compile(
            "^(?:in|on|under|inside|behind|beside|near|at|by|with|below|above|into|within|between|" +
                    "next\\s+to|in\\s+front\\s+of)\\s+.+$", FLAGS);
    /**
     * Word boundaries keep "nothing" or "notebook" from counting as "not".
     */
    private static final Pattern UNCERTAIN = Pattern.compile(
            "\\b(?:not|never|maybe|perhaps|might|possibly|probably|could|should|would)\\b", FLAGS);

    private MemoryParser() {
    }

    public static Result parse(String text) {
        if (text == null) {
            return unknown();
        }

        // Curly apostrophes become straight first so the contraction rewrites can match; the wake
        // phrase and "please" are removed only at the start. Example: "Hey My Memory, where's my
        // wallet?" becomes "where is my wallet".
        String statement = stripEnd(clean(text)
                .replace('\u2019', '\'')
                .replaceAll("(?i)\\bi've\\b", "I have")
                .replaceAll("(?i)\\bwhere's\\b", "where is")
                .replaceFirst("(?i)^(?:hey\\s+my\\s+memory\\b[,:.!]?\\s*|my\\s+memory[,:.!]\\s*)", "")
                .replaceFirst("(?i)^please\\s+", ""));
        // Empty here means the input held only a wake phrase, "please" or punctuation.
        if (statement.length() == 0) {
            return unknown();
        }

        // Queries are tried first, so text that fits both a query and a save pattern is read as a
        // question.
        Matcher matcher = QUERY.matcher(statement);
        if (matcher.matches()) {
            return query(matcher.group(1));
        }
        matcher = REMEMBER_QUERY.matcher(statement);
        if (matcher.matches()) {
            return query(matcher.group(1));
        }

        matcher = SAVE_ACTION.matcher(statement);
        if (matcher.matches()) {
            return splitSave(matcher.group(1));
        }
        matcher = SAVE_PREFIX.matcher(statement);
        if (matcher.matches()) {
            return splitSave(matcher.group(1));
        }

        matcher = COPULA.matcher(statement);
        // A bare copula counts only when the location starts with a preposition, so "the sky is
        // blue" stays UNKNOWN.
        if (matcher.matches() && LOCATION_START.matcher(matcher.group(2)).matches()) {
            return save(matcher.group(1), matcher.group(2));
        }

        return unknown();
    }

    /**
     * Trailing "is"/"are" is dropped from the item: "remember my keys are in the car" yields "my
     * keys" and "in the car"; no preposition means UNKNOWN.
     */
    private static Result splitSave(String remainder) {
        Matcher matcher = LOCATION.matcher(remainder);
        if (matcher.matches()) {
            return save(matcher.group(1).replaceFirst("(?i)\\s+(?:is|are)$", ""), matcher.group(2));
        }
        return unknown();
    }

    private static Result query(String itemText) {
        // "find my phone please" becomes "my phone" here and "phone" after cleanItem.
        String item = cleanItem(itemText.replaceFirst("(?i)\\s+please$", ""));
        return validItem(item) ? new Result(Type.QUERY, item, "") : unknown();
    }

    private static Result save(String itemText, String locationText) {
        String item = cleanItem(itemText);
        // The location keeps its articles and case; only whitespace is collapsed and trailing
        // punctuation removed.
        String location = stripEnd(clean(locationText));
        if (!validItem(item) || location.length() == 0) {
            return unknown();
        }
        // An item or location with uncertainty words is not specific enough to remember.
        if (UNCERTAIN.matcher(item + " " + location).find()) {
            return unknown();
        }
        return new Result(Type.SAVE, item, location);
    }

    /**
     * Checks run on the normalized form, so the 160-character limit applies after synonym
     * rewriting. A lone "my" survives normalizeItem's article removal, which needs trailing
     * whitespace, and is caught by the vague-word list.
     */
    private static boolean validItem(String item) {
        String normalized = normalizeItem(item);
        return normalized.length() != 0
                && normalized.length() <= 160
                // Reject vague references that name no object.
                && !normalized.matches("(?:it|this|that|these|those|there|something|anything|" +
                        "everything|thing|things|my|the|a|an|our)")
                // Reject items starting with a pronoun or question word, or containing a verb.
                && !normalized.matches("(?:i|you|we|they|what|where|when|who|why|how)(?:\\s.*)?")
                && !normalized.matches(".*\\b(?:is|are|was|were)\\b.*")
                && !UNCERTAIN.matcher(normalized).find();
    }

    /**
     * Removes any run of leading articles, e.g. "the my keys" becomes "keys", while keeping the
     * user's original casing for display.
     */
    private static String cleanItem(String text) {
        return stripEnd(clean(text))
                .replaceFirst("(?i)^(?:(?:my|the|a|an|our)\\s+)+", "")
                .trim();
    }

    /** Canonical, lower-case comparison key shared by save/query and result ranking. */
    public static String normalizeItem(String text) {
        if (text == null) {
            return "";
        }
        // Possessive "'s" is joined before other punctuation turns into spaces, then articles go
        // and synonyms map to one word, so "My Cell Phone" and "the phone" both become "phone".
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replace('\u2019', '\'')
                .replaceAll("['\u2019]s\\b", "s")
                .replaceAll("[^\\p{L}\\p{N}\\s]", " ")
                .replaceAll("\\s+", " ")
                .trim()
                .replaceFirst("^(?:(?:my|the|a|an|our)\\s+)+", "")
                .replaceAll("\\b(?:eye glasses|eyeglasses|spectacles|specs)\\b", "glasses")
                .replaceAll("\\b(?:mobile phone|cell phone|cellphone|smartphone|mobile|telephone)\\b", "phone")
                .replaceAll("\\b(?:wristwatch|wrist watch|watches)\\b", "watch")
                .replaceAll("\\bkey\\b", "keys")
                .replaceAll("\\bwallets\\b", "wallet");
    }

    /** Ranking: exact match scores 100, a stored item containing every query word 60-89, otherwise 0. */
    public static int scoreMatch(String question, String storedItem) {
        // Example: query "keys", stored "car keys" are not equal; {keys} is within {car, keys}, so
        // the score is 60 + 29*1/2 = 60 + 14 = 74 with integer division.
        String query = normalizeItem(question);
        String stored = normalizeItem(storedItem);
        if (query.length() == 0 || stored.length() == 0) {
            return 0;
        }
        if (query.equals(stored)) {
            return 100;
        }

        // Splitting on one space is enough because normalizeItem collapsed and trimmed whitespace;
        // sets drop repeated words.
        Set<String> queryWords = new HashSet<>(Arrays.asList(query.split(" ")));
        Set<String> storedWords = new HashSet<>(Arrays.asList(stored.split(" ")));
        if (!storedWords.containsAll(queryWords)) {
            return 0;
        }
        // queryWords is a subset here, so the ratio is at most 1 and the score stays within 60-89,
        // e.g. "red car" against "car red" scores 89.
        return 60 + Math.min(29, 29 * queryWords.size() / storedWords.size());
    }

    private static String clean(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    /**
     * Removes one trailing run of punctuation, then trims spaces exposed by it.
     */
    private static String stripEnd(String text) {
        return text.replaceFirst("[?.!,;]+$", "").trim();
    }

    private static Result unknown() {
        return new Result(Type.UNKNOWN, "", "");
    }
}
