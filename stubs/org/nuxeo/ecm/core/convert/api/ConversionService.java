/*
 * Stand-in for the Nuxeo Platform conversion service: conversion to PDF is handed to LibreOffice (soffice).
 */
package org.nuxeo.ecm.core.convert.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.blobholder.BlobHolder;

/**
 * A class that runs soffice, where Nuxeo's ConversionService is an interface backed by contributed
 * converters.
 */
public class ConversionService {

    /**
     * Throws when LibreOffice gives no PDF, which it does without failing its exit code.
     */
    public BlobHolder convertToMimeType(String destinationMimeType, BlobHolder blobHolder,
            Map<String, Serializable> parameters) {
        // Other targets throw here; Nuxeo picks a registered converter for the source and target
        // types.
        if (!"application/pdf".equals(destinationMimeType)) {
            throw new NuxeoException("No converter to " + destinationMimeType);
        }
        Blob blob = blobHolder.getBlob();
        Path dir = null;
        try {
            dir = Files.createTempDirectory("convert");
            Path source = dir.resolve(FilenameUtils.getName(blob.getFilename()));
            try (InputStream in = blob.getStream()) {
                Files.copy(in, source);
            }
            new ProcessBuilder("soffice", "--headless", "--convert-to", "pdf", "--outdir", dir.toString(),
                    source.toString()).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start().waitFor();
            Path pdf = dir.resolve(FilenameUtils.getBaseName(source.toString()) + ".pdf");
            if (!Files.exists(pdf)) {
                throw new NuxeoException("LibreOffice gave no PDF for " + blob.getFilename());
            }
            return new BlobHolder(new Blob(Files.readAllBytes(pdf), "application/pdf", pdf.getFileName().toString()));
        } catch (IOException | InterruptedException e) {
            throw new NuxeoException(e);
        } finally {
            FileUtils.deleteQuietly(dir == null ? null : dir.toFile());
        }
    }
}
