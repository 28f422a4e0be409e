/*
 * Receives primitive values, one character, string, text or long per call.
 */
package io.output;

public interface DataSink {
    void writeChar(char c);
    void writeString(String key);
    void writeText(String text);
    void writeLong(long l);
}
