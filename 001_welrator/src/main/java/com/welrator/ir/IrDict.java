/*
 * Maps bit patterns to IR pulse sequences and translates an IrCode into the concatenated pulses of
 * the words that spell it, scanning the code left to right. Words are tried in the order they were
 * appended, so when patterns overlap the earlier word wins.
 */
package com.welrator.ir;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

public class IrDict implements Serializable {

    public static class Word implements Serializable {

        public IrCode code;
        public IrPulseSequence sequence;

        public Word(IrCode code, IrPulseSequence sequence) {
            this.code = code;
            this.sequence = sequence;
        }

        public Word(IrCode code, IrPulse pulse) {
            this.code = code;
            this.sequence = new IrPulseSequence(new IrPulse[]{pulse});
        }

        public Word(IrCode code, IrPulse[] sequence) {
            this.code = code;
            this.sequence = new IrPulseSequence(sequence);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(code.toString()).append("->");
            sb.append(sequence);
            return sb.toString();
        }
    }

    protected LinkedList<Word> words = new LinkedList<Word>();

    public IrDict() {
    }

    public IrDict(Word[] words) {
        append(words);
    }

    /**
     * Null words and null arrays are ignored; duplicates are kept, but since lookups take the
     * first match, a later identical pattern is never chosen.
     */
    public void append(Word word) {
        if (word == null) {
            return;
        }
        this.words.add(word);
    }

    public void append(Word[] words) {
        if (words == null) {
            return;
        }
        for (int x = 0; x < words.length; x++) {
            append(words[x]);
        }
    }

    /**
     * Returns the first word whose pattern matches code from bit 0, i.e. is a prefix of code, or
     * null when none does.
     */
    public Word find(IrCode code) {
        for (Iterator<Word> iter = this.words.iterator(); iter.hasNext();) {
            Word word = iter.next();
            if (code.match(word.code, 0)) {
                return word;
            }
        }
        return null;
    }

    /**
     * Example: with words 0->A and 1->B, one bit each, the bits 0,1,1 give A B B. At each position
     * the first matching word is used and pos advances by its size, which is at least 1, so the
     * loop ends; if no word matches at some position the result is null, not a partial sequence.
     */
    public IrPulseSequence translate(IrCode code) {
        IrPulseSequence res = new IrPulseSequence();
        for (int pos = 0; pos < code.size;) {
            Word word = null;
            for (Iterator<Word> iter = this.words.iterator(); iter.hasNext();) {
                word = iter.next();
                if (code.match(word.code, pos)) {
                    break;
                }
                word = null;
            }
            if (word == null) {
                return null;
            }
            res.append(word.sequence);
            pos += word.code.size;
        }
        return res;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IrDict[");
        for (Iterator<Word> iter = this.words.iterator(); iter.hasNext();) {
            Word word = iter.next();
            sb.append("\n\t");
            sb.append(word.toString());
        }
        sb.append(']');
        return sb.toString();
    }
}
