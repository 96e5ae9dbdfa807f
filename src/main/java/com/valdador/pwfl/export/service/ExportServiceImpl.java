package com.valdador.pwfl.export.service;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.service.internal.stream.AbstractStreamExportService;

import java.io.OutputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands the model to the stream exporter that supports the extension; an extension that none
 * supports is refused.
 */
@Service
public class ExportServiceImpl implements ExportService {

    @Autowired
    private List<AbstractStreamExportService> streamExportServices;

    @Override
    public <T> void export(StreamExportModel<T> model, ExportExtension extension, OutputStream out, boolean checkTextAsNumber) {
        streamExportServices.stream()
                .filter(service -> service.supports(extension))
                .findFirst()
                .orElseThrow(() -> new UnsupportedOperationException("No export to " + extension.getExtension()))
                .export(model, out, checkTextAsNumber);
    }
}
