/*
 * Tests that the consumer converts a statement's stored OFD files to PDF in the file service and
 * writes the PDF paths back to its URL rows. Each test stores OFD files under a temporary
 * file-service root and inserts statement 1 with pairs of OFD and PDF paths. It then runs
 * onMessage and reads the PDF column back in sequence order.
 */
package kd.tmc.bei.mservice.MQ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.Paragraph;

import kd.bos.fileservice.FileServiceFactory;
import kd.tmc.bei.FreshDatabase;

class MatchScheduleConsumerTest extends FreshDatabase {

    @TempDir
    Path root;
    private final RecordingAcker acker = new RecordingAcker();
    /**
     * Aliases the acker's list, so tests assert "ack" or "discard" directly.
     */
    private final List<String> outcomes = acker.outcomes;

    @BeforeEach
    void fileService() {
        // Each test's temporary directory becomes the file-service root, so stored and converted
        // files can be checked on disk.
        System.setProperty("kd.fileservice.root", root.toString());
    }

    private static void store(String path, String text) throws IOException {
        // Builds a one-paragraph OFD document in memory, then uploads its bytes under the given
        // path.
        ByteArrayOutputStream ofd = new ByteArrayOutputStream();
        try (OFDDoc doc = new OFDDoc(ofd)) {
            doc.add(new Paragraph(text));
        }
        FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(ofd.toByteArray()));
    }

    private static void statement(boolean isFile, String... paths) {
        sql("insert into t_bei_elecstatement(fid,fbillno,fisfile) values (1,'ES-1',?)", isFile);
        // paths holds OFD/PDF pairs; the pair at index i becomes entry 10+i with fseq i, so the
        // third pair is entry 14 with fseq 4. The count must be even, or paths[i + 1] overruns.
        for (int i = 0; i < paths.length; i += 2) {
            sql("insert into t_bei_elecstatement_urlentry(fentryid,fid,fseq,fe_fileservicepath,fe_ofdtopdfpath) values (?,1,?,?,?)",
                    10 + i, i, paths[i], paths[i + 1]);
        }
    }

    private List<Object> convert() {
        // Delivers one message for statement id 1, then returns the PDF column of every entry,
        // ordered by fseq.
        new MatchScheduleConsumer().onMessage(1L, "m", false, acker);
        List<Object> pdfPaths = new ArrayList<>();
        rows("select fe_ofdtopdfpath from t_bei_elecstatement_urlentry order by fseq").forEach(row -> pdfPaths.add(row.get("fe_ofdtopdfpath")));
        return pdfPaths;
    }

    private boolean isPdf(String path) throws IOException {
        // A converted file starts with the PDF header %PDF.
        return new String(Files.readAllBytes(root.resolve(path))).startsWith("%PDF");
    }

    @Test
    void convertsEveryOfdOfTheStatementToPdf() throws IOException {
        store("stmt/a.ofd", "statement page A");
        store("stmt/b.OFD", "statement page B");
        // Blank PDF paths mark entries not yet converted. The uppercase .OFD extension is handled
        // too, and each output name swaps the extension for .pdf.
        statement(true, "stmt/a.ofd", " ", "stmt/b.OFD", " ");
        assertEquals(List.of("stmt/a.pdf", "stmt/b.pdf"), convert());
        assertTrue(isPdf("stmt/a.pdf"));
        assertTrue(isPdf("stmt/b.pdf"));
        assertEquals(List.of("ack"), outcomes);
    }

    @Test
    void skipsConvertedAndOtherFilesAndDeletesTheOlderPdf() throws IOException {
        store("stmt/a.ofd", "statement page A");
        store("stmt/b.ofd", "statement page B");
        Files.writeString(root.resolve("stmt/old-b.pdf"), "old");
        // Entry a already has its PDF, c is not an OFD file, and b has an older PDF recorded.
        statement(true, "stmt/a.ofd", "stmt/a.pdf", "stmt/c.txt", "stmt/c-other.pdf", "stmt/b.ofd", "stmt/old-b.pdf");
        // a and c keep their recorded paths, while b gets a new one.
        assertEquals(List.of("stmt/a.pdf", "stmt/c-other.pdf", "stmt/b.pdf"), convert());
        // a.pdf was never created, showing that a was not converted again.
        assertFalse(Files.exists(root.resolve("stmt/a.pdf")));
        assertTrue(isPdf("stmt/b.pdf"));
        // The PDF previously recorded for b is removed from the file service.
        assertFalse(Files.exists(root.resolve("stmt/old-b.pdf")));
    }

    @Test
    void leavesAStatementWithoutFilesAloneAndStillAcks() throws IOException {
        store("stmt/a.ofd", "statement page A");
        // With fisfile false, nothing is converted and the blank path stays, but the message is
        // still acknowledged.
        statement(false, "stmt/a.ofd", " ");
        assertEquals(List.of(" "), convert());
        assertFalse(Files.exists(root.resolve("stmt/a.pdf")));
        assertEquals(List.of("ack"), outcomes);
    }
}
