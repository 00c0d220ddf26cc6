/*
 * save writes the report as JSON, encrypts it when a key holder is set and appends it to the zip
 * as one entry; finish closes the zip. Both methods are synchronized because probes of different
 * databases save at the same time and share the one stream.
 */
package com.meldatix.core.service.probe.saver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.encryption.KeyHolder;
import com.meldatix.core.service.probe.ResultsSaver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes each report as a JSON entry of one zip file, encrypted to the vendor's key unless the
 * key holder is null. The file is made with the first report.
 */
class ZipResultsSaver implements ResultsSaver {
    private final Path file;
    private final ObjectMapper mapper;
    private final KeyHolder keyHolder;
    private ZipOutputStream zip;

    ZipResultsSaver(Path file, ObjectMapper mapper, KeyHolder keyHolder) {
        this.file = file;
        this.mapper = mapper;
        this.keyHolder = keyHolder;
    }

    @Override
    public synchronized LogMessageDto save(Report report) throws IOException {
        byte[] data = mapper.writeValueAsBytes(report);
        // A report named sales becomes sales.json, or sales.json.enc when encrypted. Two reports
        // with the same name make putNextEntry throw a ZipException, which is an IOException.
        String entry = report.getName() + ".json";
        if (keyHolder != null) {
            try {
                data = keyHolder.encrypt(data);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            entry += ".enc";
        }
        if (zip == null) {
            // Opened on the first save, so a batch with no saved report creates no file.
            zip = new ZipOutputStream(Files.newOutputStream(file));
        }
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(data);
        zip.closeEntry();
        return new LogMessageDto("Saved as " + entry + " in " + file);
    }

    @Override
    public synchronized String finish() throws IOException {
        if (zip == null) {
            // With no report saved there is no stream to close and no file.
            return "No results to save";
        }
        zip.close();
        return "Results saved to " + file.toAbsolutePath();
    }
}
