/*
 * Contract for reading EBML elements from a MediaInput into a set listener.
 */
package media.ebml;

import player.ExoException;

import extractor.MediaInput;

import java.io.EOFException;

/* package */ interface EbmlReader {
    void setListener(EbmlListener listener);

    boolean readElement(MediaInput input) throws ExoException, EOFException;

    void reset();

}
