package com.soltator.monterey.network.bot.parsing;

/**
 * Thrown when a bot behaviour script cannot be parsed; the message says what is wrong.
 */
public class Unparseable extends RuntimeException {

    private static final long serialVersionUID = 4385625311736040291L;

    /**
     * Unchecked, so parsing code can throw it without throws clauses; whoever reports a bad script
     * has to catch it explicitly.
     */
    public Unparseable(String message) {
        super(message);
    }

    public Unparseable(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A parse failure located in the script text, between the given character indices.
     */
    public static class WithRange extends Unparseable {

        private static final long serialVersionUID = -2290487340157285730L;

        /**
         * Character indices into the script text, kept as the thrower gives them; nothing here
         * checks their order or bounds.
         */
        private final int startIndex;
        private final int endIndex;

        public WithRange(String message, int startIndex, int endIndex) {
            super(message);
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }
}
