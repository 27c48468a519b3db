/*
 * Tests the wordlist tagger end to end: each case writes a wordlist to a temporary file, builds
 * the example's five-PR pipeline over it, runs it on a document made from a string and compares
 * the "Conj" annotations with expected lines of type, covered text and is_part_of. Each wordlist
 * starts with the line "Conj", the type the tests then read back. The cases cover matching by
 * token string and by root, multi-word parts, choosing the nearest second part, sentence bounds,
 * unusable entries, and a token without a string or a missing wordlist file.
 */
package jsh.academic.tagger;

import static org.junit.Assert.assertEquals;

import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.creole.SerialAnalyserController;
import gate.test.GATEPluginTests;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordlistSplitFinderTest extends GATEPluginTests {

    /**
     * A fresh folder per test, deleted afterwards, so no wordlist file outlives its test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File wordlist(String lines) throws Exception {
        File file = folder.newFile();
        // Writes the text exactly as given, as UTF-8, with no newline added, so callers end each
        // entry with their own "\n".
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the example's pipeline on the document and hands back its WordlistSplitFinder. */
    private WordlistSplitFinder run(File wordlist, boolean onlyRootMatch, Document document) throws Exception {
        SerialAnalyserController pipeline = Example.pipeline(wordlist.toURI().toURL(), onlyRootMatch);
        Corpus corpus = Factory.newCorpus("test");
        corpus.add(document);
        pipeline.setCorpus(corpus);
        pipeline.execute();
        // Index 4 is the fifth PR, the finder that Example.pipeline adds last; it is returned so a
        // test can run it again by itself.
        return (WordlistSplitFinder) pipeline.getPRs().get(4);
    }

    private List<String> tag(String wordlist, boolean onlyRootMatch, String text) throws Exception {
        Document document = Factory.newDocument(text);
        run(wordlist(wordlist), onlyRootMatch, document);
        return Example.tagged(document, "Conj");
    }

    @Test
    public void tagsByTokenString() throws Exception {
        assertEquals(Arrays.asList("Conj\tEither\teither ... or", "Conj\tor\teither ... or"),
                tag("Conj\neither ... or\n", false, "Either you pay or you leave."));
    }

    @Test
    public void tagsByTokenRoot() throws Exception {
        // With onlyRootMatch true, "took" matches "take" through its root from the morphological
        // analyser, and "into account" is tagged as one span.
        assertEquals(Arrays.asList("Conj\ttook\ttake ... into account", "Conj\tinto account\ttake ... into account"),
                tag("Conj\ntake ... into account\n", true, "She took the costs into account."));
    }

    @Test
    public void multiWordPartsAndNearestSecondPart() throws Exception {
        // The first "but" is followed by "the", so the second part is the later "but also"; "OR"
        // matches despite its case, and the later "or water" is left untagged.
        assertEquals(Arrays.asList("Conj\tNot only\tnot only ... but also", "Conj\tbut also\tnot only ... but also",
                        "Conj\tEither\teither ... or", "Conj\tOR\teither ... or"),
                tag("Conj\nnot only ... but also\neither ... or\n", false,
                        "Not only the cat but the dog but also the bird. Either tea OR coffee or water."));
    }

    @Test
    public void bothPartsMustLieInOneSentence() throws Exception {
        // The full stop makes two sentences, so "Or" is out of reach of "either".
        assertEquals(Collections.emptyList(), tag("Conj\neither ... or\n", false, "I will either go. Or I stay."));
    }

    @Test
    public void entriesThatCannotCompleteArePassedOver() throws Exception {
        // "either ... then" finds no second part; "not only that" runs past the sentence's end;
        // the blank line and "neither nor" are no entries.
        assertEquals(Arrays.asList("Conj\tEither\teither ... or", "Conj\tor\teither ... or",
                        "Conj\tnot\tnot ... only", "Conj\tonly\tnot ... only"),
                tag("Conj\neither ... then\n\neither ... or\nneither nor\nnot only that ... but\nnot ... only\n", false,
                        "Either you pay or you leave. We said not only"));
    }

    @Test
    public void missingFeatureOrWordlistDoesNotFailThePipeline() throws Exception {
        Document document = Factory.newDocument("Hello there. Either you pay or you leave.");
        WordlistSplitFinder finder = run(wordlist("Conj\neither ... or\n"), false, document);
        // Clears the first run's tags so only the rerun's output is compared.
        document.getAnnotations().removeAll(document.getAnnotations().get("Conj"));
        // A token without "string" in the first sentence is skipped; the second is still tagged.
        document.getAnnotations().add(0L, 5L, "Token", Factory.newFeatureMap());
        finder.setDocument(document);
        finder.execute();
        assertEquals(Arrays.asList("Conj\tEither\teither ... or", "Conj\tor\teither ... or"),
                Example.tagged(document, "Conj"));

        document = Factory.newDocument("Either go or stay.");
        // The file is never created, yet the pipeline still runs and tags nothing.
        run(new File(folder.getRoot(), "missing.txt"), false, document);
        assertEquals(Collections.emptyList(), Example.tagged(document, "Conj"));
    }
}
