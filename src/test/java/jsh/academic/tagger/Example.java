package jsh.academic.tagger;

import gate.Annotation;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Gate;
import gate.ProcessingResource;
import gate.Utils;
import gate.creole.Plugin;
import gate.creole.SerialAnalyserController;
import gate.test.GATEPluginTests;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Does GATE's part and no more: loads this plugin and the PRs that must run
 * before it, runs them on the given text files and prints what was tagged.
 * Usage: WORDLIST_FILE true|false TEXT_FILE...
 **/
public class Example {

    public static void main(String[] args) throws Exception {
        // Any second argument other than "true", in any case, gives false; fewer than two
        // arguments throw.
        SerialAnalyserController pipeline = pipeline(new File(args[0]).toURI().toURL(), Boolean.valueOf(args[1]));
        Corpus corpus = Factory.newCorpus("Example");
        for (int i = 2; i < args.length; i++) {
            corpus.add(Factory.newDocument(new File(args[i]).toURI().toURL(), "UTF-8"));
        }
        pipeline.setCorpus(corpus);
        pipeline.execute();
        // Index 4 is the finder only while pipeline() adds it fifth; the tag type is read from the
        // finder rather than fixed here.
        String tag = ((WordlistSplitFinder) pipeline.getPRs().get(4)).wordlistTag;
        for (Document document : corpus) {
            System.out.println(document.getName());
            for (String line : tagged(document, tag)) {
                System.out.println(line);
            }
        }
    }

    /**
     * Tokeniser, sentence splitter, POS tagger, morphological analyser and
     * WordlistSplitFinder, in that order.
     */
    public static SerialAnalyserController pipeline(URL wordlistURL, boolean onlyRootMatch) throws Exception {
        GATEPluginTests.loadPluginUnderTest();
        // These supply the four PRs created below by class name; without them createResource
        // fails.
        Gate.getCreoleRegister().registerPlugin(new Plugin.Maven("uk.ac.gate.plugins", "annie", "9.1"));
        Gate.getCreoleRegister().registerPlugin(new Plugin.Maven("uk.ac.gate.plugins", "tools", "9.0.1"));
        SerialAnalyserController pipeline = (SerialAnalyserController) Factory.createResource(
                "gate.creole.SerialAnalyserController");
        // Order matters: each PR reads annotations the earlier ones add, and the finder comes
        // last.
        for (String prClass : new String[] {"gate.creole.tokeniser.DefaultTokeniser",
                "gate.creole.splitter.SentenceSplitter", "gate.creole.POSTagger", "gate.creole.morph.Morph"}) {
            pipeline.add((ProcessingResource) Factory.createResource(prClass));
        }
        FeatureMap params = Factory.newFeatureMap();
        // Keys must match the finder's parameter names.
        params.put("wordlistURL", wordlistURL);
        params.put("onlyRootMatch", onlyRootMatch);
        pipeline.add((ProcessingResource) Factory.createResource(WordlistSplitFinder.class.getName(), params));
        return pipeline;
    }

    /** One line an annotation of the type, in offset order: type, covered text, is_part_of. */
    public static List<String> tagged(Document document, String type) {
        List<String> lines = new ArrayList<String>();
        // A type with no annotations yields an empty list; a missing is_part_of prints as null.
        for (Annotation annotation : Utils.inDocumentOrder(document.getAnnotations().get(type))) {
            lines.add(type + "\t" + Utils.stringFor(document, annotation) + "\t"
                    + annotation.getFeatures().get("is_part_of"));
        }
        return lines;
    }
}
