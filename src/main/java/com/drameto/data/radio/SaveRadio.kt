/*
 * Encodes Radio.Saved as JSON, writes it sealed to a .tmp sibling, then lets replaceFile swap it
 * in.
 */
package com.drameto.data.radio

import com.drameto.data.replaceFile
import com.drameto.data.storage.writeSealedText
import java.io.File

private object SaveRadio {
    /**
     * Saves the shelf file through a temporary file that then replaces it;
     * failures are ignored.
     */
    fun run(file: File, saved: Radio.Saved) {
        runCatching {
            // The temporary file sits in the same directory, so shelf.json is staged as
            // shelf.json.tmp.
            val tmp = File(file.parentFile, file.name + ".tmp")
            writeSealedText(tmp, Radio.json.encodeToString(Radio.Saved.serializer(), saved))
            replaceFile(tmp, file)
        }
    }
}
