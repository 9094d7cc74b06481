/*
 * Parses a JSON-like text incrementally, one character per parseChar call. Characters go to a
 * JSONTokenizer, and each terminal token drives a state machine over state, key and value, where
 * value is the map or list being filled. Opening a nested container pushes a Frame holding the
 * outer one's context, and closing it pops that Frame and stores the inner container into the
 * outer one. A finished top-level map or list is kept as a done-frame at the stack's bottom, and
 * parseChar returns true. hasData and nextData then hand out these results oldest first.
 */
package com.welrator.json;

import com.welrator.json.JSONTokenizer.Token;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;

public class JSONParser {

    protected JSONTokenizer tokenizer;
    /**
     * ARRAY_DONE and MAP_DONE are only held in state just before popFrame, and as the state of
     * finished result frames on the stack.
     */
    protected enum State {
        BEGIN, ARRAY_BEGIN, ARRAY_VALUE, ARRAY_SEPARATOR, ARRAY_DONE,
        MAP_BEGIN, MAP_KEY, MAP_KEY_SEPARATOR, MAP_VALUE, MAP_SEPARATOR, MAP_DONE};
    /**
     * A nested container's saved context: the outer container's state when the nested one began,
     * the outer container, and the map key waiting for the nested value. The two-argument form
     * holds a finished result, whose key is null.
     */
    protected class Frame {
        State state;
        Object value;
        Object key;
        Frame(State state, Object value, Object key) {
            this.state = state;
            this.value = value;
            this.key = key;
        }
        Frame(State state, Object value) {
            this.state = state;
            this.value = value;
            this.key = null;
        }
    }
    /**
     * Counts the characters fed since construction or reset. It is reported as the error position
     * in each ParseException.
     */
    protected int offset = 0;

    public JSONParser() {
        this.tokenizer = new JSONTokenizer();
    }


    /**
     * Also drops any finished results that nextData has not yet taken.
     */
    public void reset() {
        tokenizer.reset();
        state = State.BEGIN;
        stack.clear();
        offset = 0;
    }


    /**
     * Parse character.
     * @param ch Parsed character
     * @return true if fully parsed JSON structure (structure - map or array)
     *    available
     * @throws ParseException if Syntax error occured
     */
    public boolean parseChar(char ch) throws ParseException {
        // offset is incremented first, so a thrown exception reports the 1-based position of the
        // character that caused it.
        offset++;
        Token token = tokenizer.processChar(ch);
        if (token == Token.SYNTAX_ERROR) {
            tokenizer.reset();
            throw new ParseException("JSON Syntax Error", offset);
        }
        boolean result = false;
        // Non-terminal tokens are not passed to the state machine.
        if (token.terminal) {
            result = processToken(token, tokenizer.tokenValue());
        }
        // Drains any further tokens the tokenizer still reports after this character. The result
        // is true if any of the processed tokens finished a top-level structure.
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.processNext();
            if (token == Token.SYNTAX_ERROR) {
                tokenizer.reset();
                throw new ParseException("JSON Syntax Error", offset);
            }
            if (token.terminal && processToken(token, tokenizer.tokenValue())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * value is the container currently being filled and key is the last map key read. The stack
     * holds enclosing containers first and, at its bottom, any finished results not yet retrieved.
     */
    protected State state = State.BEGIN;
    protected Object key = null, value = null;
    protected LinkedList<Frame> stack = new LinkedList<>();

    @SuppressWarnings("unchecked")
    private boolean processToken(Token token, Object tokenValue) throws ParseException {
        // Several cases fall through on purpose. ARRAY_BEGIN goes on into ARRAY_VALUE when the
        // token is not ARRAY_END, and MAP_BEGIN goes on into MAP_KEY when it is not STRUCT_END. So
        // an empty container is accepted, but a separator directly before the closing token
        // throws.
        switch(state) {
            // The top-level container pushes no frame. popFrame later recognizes the top level by
            // an empty stack or a done-frame on top.
            case BEGIN:
                switch (token) {
                    case STRUCT_BEGIN:
                        state = State.MAP_BEGIN;
                        value = new HashMap<String,Object>();
                        return false;
                    case ARRAY_BEGIN:
                        state = State.ARRAY_BEGIN;
                        value = new LinkedList<Object>();
                        return false;
                    default:
                        throw new ParseException(
                            "JSON Error: missing '[' or '{'. Found "+token.name(), offset);
                }

            case ARRAY_BEGIN:
                if (token == Token.ARRAY_END) {
                    state = State.ARRAY_DONE;
                    return popFrame();
                }
            case ARRAY_VALUE:
                switch (token) {
                    case STRUCT_BEGIN:
                        pushFrame();
                        state = State.MAP_BEGIN;
                        value = new HashMap<String,Object>();
                        return false;
                    case ARRAY_BEGIN:
                        pushFrame();
                        state = State.ARRAY_BEGIN;
                        value = new LinkedList<Object>();
                        return false;
                    case ID:
                        // Only the identifiers null, true and false are converted. Any other
                        // identifier falls through and is stored as the tokenizer's own value.
                        if ("null".equals(tokenValue)) {
                            tokenValue = null;
                        } else if ("true".equals(tokenValue)) {
                            tokenValue = Boolean.TRUE;
                        } else if ("false".equals(tokenValue)) {
                            tokenValue = Boolean.FALSE;
                        }
                    case QSTR:
                    case INTEGER:
                    case LONG:
                    case DOUBLE:
                        ((LinkedList<Object>) value).addLast(tokenValue);
                        // After a value only a separator or ARRAY_END is accepted, so two values
                        // in a row throw.
                        state = State.ARRAY_SEPARATOR;
                        return false;
                    default:
                        throw new ParseException(
                            "JSON Error: Array Value or ']'. Found "+token.name(), offset);
                }

            case ARRAY_SEPARATOR:
                switch (token) {
                    case COMMA:
                    // COMMA and DOT_COMMA are interchangeable as separators, here and in maps.
                    case DOT_COMMA:
                        state = State.ARRAY_VALUE;
                        return false;
                    case ARRAY_END:
                        state = State.ARRAY_DONE;
                        return popFrame();
                    default:
                        throw new ParseException(
                            "JSON Error: Array Separator or ']'. Found "+token.name(), offset);
                }

            case MAP_BEGIN:
                if (token == Token.STRUCT_END) {
                    state = State.MAP_DONE;
                    return popFrame();
                }
            case MAP_KEY:
                switch (token) {
                    case ID:
                    case QSTR:
                        // Keys are stored as the token value unchanged, so an identifier key such
                        // as null is kept as the identifier, not converted to null.
                        key = tokenValue;
                        state = State.MAP_KEY_SEPARATOR;
                        return false;
                    default:
                        throw new ParseException(
                            "JSON Error: Map Key. Found "+token.name(), offset);
                }

            case MAP_KEY_SEPARATOR:
                // Either DOT_DOT or EQUAL may separate a key from its value.
                if (token != Token.DOT_DOT && token != Token.EQUAL) {
                    throw new ParseException(
                        "JSON Error: Map Key Separator. Found "+token.name(), offset);
                }
                state = State.MAP_VALUE;
                return false;

            case MAP_VALUE:
                switch(token) {
                    case STRUCT_BEGIN:
                        pushFrame();
                        state = State.MAP_BEGIN;
                        value = new HashMap<String,Object>();
                        return false;
                    case ARRAY_BEGIN:
                        pushFrame();
                        state = State.ARRAY_BEGIN;
                        value = new LinkedList<Object>();
                        return false;
                    case ID:
                        if ("null".equals(tokenValue)) {
                            tokenValue = null;
                        } else if ("true".equals(tokenValue)) {
                            tokenValue = Boolean.TRUE;
                        } else if ("false".equals(tokenValue)) {
                            tokenValue = Boolean.FALSE;
                        }
                    case QSTR:
                    case INTEGER:
                    case LONG:
                    case DOUBLE:
                        ((HashMap<Object,Object>)value).put(key, tokenValue);
                        // put replaces any earlier value under the same key, so with duplicate
                        // keys the last one wins.
                        state = State.MAP_SEPARATOR;
                        return false;
                    default:
                        throw new ParseException(
                            "JSON Error: Needed Map Value. Found "+token.name(), offset);
                }

            case MAP_SEPARATOR:
                switch (token) {
                    case COMMA:
                    case DOT_COMMA:
                        state = State.MAP_KEY;
                        return false;
                    case STRUCT_END:
                        state = State.MAP_DONE;
                        return popFrame();
                    default:
                        throw new ParseException(
                            "JSON Error: Needed Map Separator or '}'. Found "+token.name(), offset);
                }

            // Cannot be the current state on entry, because popFrame always leaves BEGIN or a
            // separator state before returning.
            case ARRAY_DONE:
            case MAP_DONE:
                throw new Error("BUG! Imposible! state="+state.name());


            default:
                throw new Error("BUG! Unhandled state="+state.name());
        }

    }

    @SuppressWarnings("unchecked")
    private void pushFrame() {
        stack.addLast(new Frame(state, value, key));
    }

    @SuppressWarnings("unchecked")
    private boolean popFrame() throws ParseException
    {
        // Called only right after state was set to a DONE state, with value holding the container
        // just closed.
        if (state != State.ARRAY_DONE && state != State.MAP_DONE) {
            throw new Error("BUG! Imposible!");
        }
        // An empty stack means the top-level container just closed. For {a:[1]}, the '[' pushes
        // (MAP_VALUE, map, a), and the ']' pops it and puts a=[1] into the map. The '}' then finds
        // the stack empty, stores (MAP_DONE, map) and returns true.
        if (stack.isEmpty()) {
            stack.add(new Frame(state, value));
            state = State.BEGIN;
            return true;
        }
        Frame top = stack.getLast();
        switch (top.state) {
            case ARRAY_BEGIN:
            case ARRAY_VALUE:
                ((LinkedList<Object>)top.value).add(value);
                state = State.ARRAY_SEPARATOR;
                value = top.value;
                stack.removeLast();
                return false;
            case MAP_BEGIN:
            case MAP_VALUE:
                ((HashMap<Object,Object>)top.value).put(top.key, value);
                state = State.MAP_SEPARATOR;
                value = top.value;
                stack.removeLast();
                return false;
            // A done-frame on top means this top-level container opened while an earlier result
            // was still waiting. The new result goes after it, so nextData returns results in the
            // order they finished.
            case ARRAY_DONE:
            case MAP_DONE:
                stack.add(new Frame(state, value));
                state = State.BEGIN;
                return true;
            default:
                throw new Error("BUG! Unhandled state in popFrame! top-state="+top.state.name());
        }
    }

    /**
     * Check, if already parsed JSON structure available.
     * @return true if already parsed JSON structure available.
     */
    public boolean hasData() {
        // Checks only the first frame. While a container is still open and no result is waiting,
        // that frame is an open container's context and this returns false.
        if (stack.isEmpty()) {
            return false;
        }
        Frame bottom = stack.getFirst();
        return (bottom.state == State.ARRAY_DONE || bottom.state == State.MAP_DONE);
    }
    
    /**
     * Returns null when no finished result is waiting. A result is never null itself, so null
     * always means nothing is ready. Otherwise it removes and returns the oldest result.
     */
    public Object nextData() {
        if (stack.isEmpty()) {
            return null;
        }
        Frame bottom = stack.getFirst();
        if (bottom.state != State.ARRAY_DONE && bottom.state != State.MAP_DONE) {
            return null;
        } else {
            stack.removeFirst();
            return bottom.value;
        }
    }
    
}
