/*
 * Reads a word list of two-part entries and, in each Sentence of a GATE document, marks token runs
 * that match an entry's first part followed later in the same sentence by a run matching its
 * second part, with any number of tokens allowed between the two. LoadWordlist parses the list
 * into WordlistSplitMember objects and sorts them in descending order of their full text. execute
 * then reloads the list, walks each sentence's tokens in offset order, and adds two annotations
 * per match, one for each part. Words are compared case-insensitively on the token's "string"
 * feature, or on its "root" feature when OnlyRootMatch is set. The matching state lives in
 * instance fields that are overwritten for every token.
 */
package jsh.academic.tagger;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.FeatureMap;
import gate.Node;
import gate.ProcessingResource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.util.InvalidOffsetException;
import gate.util.Out;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Annotates two-part word list entries ("first part ... second part") found
 * within a sentence. Runs at sentence level.
 **/

@CreoleResource(
        name = "WordlistSplitFinder",
        comment = "Annotates words from word lists with respective name, where the line consists of two parts")
public class WordlistSplitFinder extends AbstractLanguageAnalyser
        implements ProcessingResource {


    /**
     * When true, LoadWordlist and execute print the parsed entries and each matching step through
     * Out.pr.
     */
    boolean DEBUG_MODE = false;

    //URL to the wordlist
    protected URL wordlistURL;

    public URL getWordlistURL() {
        return wordlistURL;
    }

    /**
     * Read by LoadWordlist, which runs at the start of every execute call, so the file is reopened
     * for each document.
     */
    @CreoleParameter(comment = "URL for the data from which this " +
            "WordlistSplitFinder should be built.",
            suffixes = ".txt",
            priority = 1)
    public void setWordlistURL(URL source) {
        wordlistURL = source;
    }


    public Boolean getOnlyRootMatch() {
        return OnlyRootMatch;
    }
    /**
     * Selects the token feature compared against the list: "root" when true, "string" when false.
     */
    @CreoleParameter(comment = "True if root matching needed, false if absolute match needed")
    public void setOnlyRootMatch(Boolean bool) {
        OnlyRootMatch = bool;
    }


    /**
     * Defaults to plain string matching.
     */
    protected Boolean OnlyRootMatch = false;

    //The wordlist datastructure
    public List<WordlistSplitMember> currentWordlist;

    /**
     * One parsed list line: split1 and split2 hold the space-separated words of the two parts, and
     * count holds how many words each part has.
     */
    public class WordlistSplitMember
    {
        /**
         * count[0] is the word count of the first part and count[1] that of the second part.
         */
        int[] count = new int[2];
        public String[] split1;
        public String[] split2;
        public String fullString;

        /**
         * The 20-slot arrays and empty fullString are placeholders that AddWordlistMember replaces
         * with the parsed words.
         */
        public WordlistSplitMember()
        {
            count[1] = count[0] = 0;
            split1 = new String[20];
            split2 = new String[20];
            fullString = "";
        }
    }

    /**
     * Taken from the list's first line and used as the annotation type for every match.
     */
    public String wordlistTag;

    /**
     * Example: "On the one hand ... on the other hand" becomes split1 [on, the, one, hand] with
     * count[0] = 4 and split2 [on, the, other, hand] with count[1] = 4. Only the first two parts
     * are kept if a line contains " ... " more than once.
     */
    private void AddWordlistMember(String line)
    {
        WordlistSplitMember wlm = new WordlistSplitMember();

        //parses the string and adds to the wordlist data structure
        line = line.trim().toLowerCase();

        // Entries must contain " ... " with single spaces around it after trimming; a line without
        // it, such as a blank line, leaves tmp with one element and is skipped.
        String[] tmp = line.split(" \\.\\.\\. ");
        if (tmp.length < 2) {
            return;
        }

        // Each word must line up with one token, so a part is matched token by token in this
        // order.
        wlm.split1 = tmp[0].split(" ");
        wlm.count[0] = wlm.split1.length;

        wlm.split2 = tmp[1].split(" ");
        wlm.count[1] = wlm.split2.length;

        // Serves both as the sort key and as the is_part_of feature value on the added
        // annotations.
        wlm.fullString = tmp[0].trim() + " ... " + tmp[1].trim();

        currentWordlist.add(wlm);

    }

    /**
     * Reads the word list: the first line is the annotation tag, every
     * following line is an entry of the form "first part ... second part".
     */
    public void LoadWordlist() throws IOException
    {
        // A read failure is printed here and not passed on to the caller, so currentWordlist keeps
        // whatever entries were read before it, possibly none.
        try {
            // A fresh list on each call keeps repeated execute calls from piling up duplicate
            // entries.
            currentWordlist = new ArrayList<WordlistSplitMember> ();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(wordlistURL.openStream()));
            String line;
            // Consumed before the loop so the tag line is never parsed as an entry.
            wordlistTag = bufferedReader.readLine();
            while((line = bufferedReader.readLine())!=null)
            {
                AddWordlistMember(line);
            }
            bufferedReader.close();
            try {
              // Descending order lets execute stop scanning the list early once an entry's first
              // word sorts below the current token.
              Collections.sort(currentWordlist, Collections.reverseOrder(new WordlistSplitMemberComparator()));
            } catch (Exception e)
            {
              Out.pr("Problem while sorting\n");
            }

            if (DEBUG_MODE) {
                for(WordlistSplitMember wlm : currentWordlist) {
                    for(String s : wlm.split1) {
                        Out.pr(s + " ");
                    }
                    Out.pr("...");
                    for(String s : wlm.split2) {
                        Out.pr(s + " ");
                    }
                    Out.pr("\n");
                }
                Out.pr("Wordlist loaded successfully\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders entries by their full text. LoadWordlist reverses this order.
     */
    public class WordlistSplitMemberComparator implements Comparator<WordlistSplitMember>
    {
        @Override
        public int compare(WordlistSplitMember wlm1, WordlistSplitMember wlm2)
        {
            return wlm1.fullString.compareTo(wlm2.fullString);
        }
    }

    /**
     * found1 means the first part matched at the current token, and found2 means the second part
     * also matched later in the sentence.
     */
    boolean found1 = false, found2 = false;

    // Information storage for the current word being processed
    String matchingFeatureName;
    /**
     * Start and end nodes of the matched first-part and second-part spans, later turned into
     * annotation offsets.
     */
    Node found1AnnoStart, found1AnnoEnd, found2AnnoStart, found2AnnoEnd;
    WordlistSplitMember foundmember;
    /**
     * Token distance from the current token to where the search for the second part starts or
     * currently stands.
     */
    int secondSplitOffset;
    Annotation split2Start;

    AnnotationSet inputAnnSet, outputAnnSet;
    Iterator sentenceIterator, tokenIterator;

    /**
     * Drains the iterator into a list so the tokens can be sorted and indexed.
     */
    public static <T> List<T> copyIterator(Iterator<T> iter) {
        List<T> copy = new ArrayList<T>();
        while (iter.hasNext())
            copy.add(iter.next());
        return copy;
    }

    /**
     * Steps -
     * 1. Load the word list.
     * 2. For every token in every sentence, check whether a word list entry matches.
     * 3. If both parts match, annotate each part with the word list tag.
     **/

    public void execute() {
        // Load word list
        try{
            // Reloaded for every document, so changes to the list file take effect without
            // recreating the resource.
            LoadWordlist();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Choose the token feature to match against
        if (OnlyRootMatch) // Only match root
        {
            matchingFeatureName = "root";
        }
        else // Absolute Matching
        {
            matchingFeatureName = "string";
        }

        // Main Iteration Loop
        try {
            inputAnnSet = getDocument().getAnnotations();
            // Sentence and Token annotations must already exist in the default set. Otherwise
            // nothing is matched.
            sentenceIterator = inputAnnSet.get("Sentence").iterator();

            while (sentenceIterator.hasNext()) {
                // Get next sentence
                Annotation sentenceAnnotation = (Annotation) sentenceIterator.next();
                if (DEBUG_MODE) {
                    Out.pr("Entered sentence iteration\n");
                }

                // tmpTokens is a second, independently sorted copy of the sentence's tokens. It is
                // indexed to look ahead past the current token.
                tokenIterator = inputAnnSet.get("Token", sentenceAnnotation.getStartNode().getOffset(), sentenceAnnotation.getEndNode().getOffset()).iterator();
                List<Annotation> tmpTokens = copyIterator(tokenIterator);
                Collections.sort(tmpTokens, new AnnotationComparator());

                if (DEBUG_MODE) {
                    for (Annotation a : tmpTokens) {
                        Out.pr(a.getFeatures().get("string") + " " + a.getFeatures().get("root") + "\n");
                    }
                }
                tokenIterator = inputAnnSet.get("Token", sentenceAnnotation.getStartNode().getOffset(), sentenceAnnotation.getEndNode().getOffset()).iterator();
                List<Annotation> curAnn = copyIterator(tokenIterator);
                // Both lists are sorted with the same comparator, so currentTokenIndex gives the
                // current token's position inside tmpTokens.
                Collections.sort(curAnn, new AnnotationComparator());
                // Starts at -1 because it is incremented before use, giving 0 for the first token.
                currentTokenIndex = -1;


                for (Annotation currentAnno : curAnn) {

                    if (DEBUG_MODE) {
                        Out.pr("Entered token iteration\n");
                    }
                    // Process a word in the list
                    currentTokenIndex++;
                    // Cleared per token so a match found at an earlier token cannot cause
                    // annotations here.
                    found1 = found2 = false;

                    try
                    {
                        // A token without the chosen feature throws here. The catch below prints
                        // the prerequisite message and skips that token.
                        String word = (String)currentAnno.getFeatures().get(matchingFeatureName);
                        word = word.trim().toLowerCase();

                        if (DEBUG_MODE) {
                            Out.pr(word + "\n");
                        }

                        for(WordlistSplitMember wlm:currentWordlist)
                        {
                            // Offset 0 means the test below compares only the entry's first word
                            // with the current token.
                            currentOffset = 0;

                            if (wlm.split1[currentOffset].equals(word))
                            {
                                //Match
                                //Try finding the rest, if present

                                if (wlm.count[0] != 1)
                                {
                                    // The remaining first-part words must match the immediately
                                    // following tokens with no gaps.
                                    for(currentOffset=1;currentOffset < wlm.count[0]; ++currentOffset)
                                    {
                                        // Running past the sentence's last token counts as a
                                        // failed match.
                                        if (currentTokenIndex + currentOffset >= tmpTokens.size()) {
                                            found1 = false;
                                            break;
                                        }
                                        Annotation tmp = tmpTokens.get(currentTokenIndex + currentOffset);
                                        String tmpStr = (String)tmp.getFeatures().get(matchingFeatureName);
                                        if (DEBUG_MODE) {
                                            Out.pr(wlm.split1[currentOffset] + " : " + tmpStr + "\n");
                                        }
                                        if (!wlm.split1[currentOffset].equals(tmpStr.trim().toLowerCase()))
                                        {
                                            found1 = false;
                                            break;
                                        }
                                        else {
                                            // Only a match of the last word completes the part.
                                            // secondSplitOffset then points at the token just
                                            // after it, which equals count[0].
                                            if (wlm.count[0] == currentOffset + 1) {
                                                found1 = true;
                                                found1AnnoStart = currentAnno.getStartNode();
                                                found1AnnoEnd = tmp.getEndNode();
                                                secondSplitOffset = currentOffset + 1;
                                                if (DEBUG_MODE) {
                                                    Out.pr("Ngram match found \n");
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    //it's a one gram
                                    found1 = true;
                                    found1AnnoStart = currentAnno.getStartNode();
                                    found1AnnoEnd = currentAnno.getEndNode();
                                    if (DEBUG_MODE) {
                                        Out.pr("unigram match found\n");
                                    }
                                    secondSplitOffset = 1;
                                }
                                if (found1)
                                {
                                    //Now the same thing for second split;

                                    while(true) {
                                        if (currentTokenIndex + secondSplitOffset >= tmpTokens.size()) {
                                            break;
                                        }

                                        currentOffset = 0;

                                        // Kept as the first token of the candidate second part so
                                        // that its start node can mark the annotation.
                                        split2Start = tmpTokens.get(currentTokenIndex + secondSplitOffset);
                                        String tmpStr = (String)split2Start.getFeatures().get(matchingFeatureName);

                                        if (wlm.split2[currentOffset].equals(tmpStr.trim().toLowerCase()))
                                        {
                                            if (wlm.count[1] == 1)
                                            {
                                                //a one gram found
                                                found2 = true;
                                                found2AnnoStart = split2Start.getStartNode();
                                                found2AnnoEnd = split2Start.getEndNode();

                                                if (DEBUG_MODE) {
                                                    Out.pr("unigram match found\n");
                                                }
                                                break;
                                            }
                                            else
                                            {
                                                // As with the first part, the other second-part
                                                // words must follow consecutively.
                                                for(currentOffset=1;currentOffset < wlm.count[1]; ++currentOffset)
                                                {
                                                    if (currentTokenIndex + secondSplitOffset + currentOffset >= tmpTokens.size()) {
                                                        found2 = false;
                                                        break;
                                                    }
                                                    Annotation tmp = tmpTokens.get(currentTokenIndex + secondSplitOffset + currentOffset);
                                                    tmpStr = (String)tmp.getFeatures().get(matchingFeatureName);
                                                    if (DEBUG_MODE) {
                                                        Out.pr(wlm.split2[currentOffset] + " : " + tmpStr + "\n");
                                                    }
                                                    if (!wlm.split2[currentOffset].equals(tmpStr.trim().toLowerCase()))
                                                    {
                                                        found2 = false;
                                                        break;
                                                    }
                                                    else {
                                                        if (wlm.count[1] == currentOffset + 1) {
                                                            found2 = true;
                                                            found2AnnoStart = split2Start.getStartNode();
                                                            found2AnnoEnd = tmp.getEndNode();
                                                            if (DEBUG_MODE) {
                                                                Out.pr("Ngram match found \n");
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (found2) {
                                                    break;
                                                }
                                                // A partial match of a multi-word second part moves
                                                // the candidate start one token on and tries again.
                                                secondSplitOffset++;
                                            }
                                        }
                                        else
                                        {
                                            // Example for "in ... of" on "in the case of": the
                                            // candidates "the" and "case" fail, and "of" at offset
                                            // 3 matches.
                                            secondSplitOffset++;
                                        }
                                    }

                                }
                                else
                                {
                                    found2 = false;
                                }
                                // The first entry in descending order whose both parts match wins.
                                // No other entry is tried for this token.
                                if (found2)
                                {
                                    foundmember = wlm;
                                    break;
                                }
                            }
                            else if (wlm.split1[currentOffset].compareTo(word) < 0)
                            {
                                // List is sorted in descending order, so no later entry can match
                                found2 = false;
                                // For example, for the word "in" the scan stops at an entry "for
                                // ... of", because "for" sorts below "in" and entries starting
                                // with "in" came earlier.
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception during matching lands here, not only a missing feature,
                        // and only the current token is abandoned.
                        Out.pr("OpenNLP Tokenizer, Sentence Splitter, POS Tagger and GATE Morphological analyser need to be run first");
                    }

                    // Two separate annotations are added, one over each part, with nothing
                    // covering the tokens between them.
                    if (found2)
                    {
                        if (DEBUG_MODE) {
                            Out.pr("Entered annotation adding\n");
                        }
                        try {
                            FeatureMap fm = Factory.newFeatureMap();
                            fm.put("is_part_of",foundmember.fullString);
                            getDocument().getAnnotations().add(found1AnnoStart.getOffset(), found1AnnoEnd.getOffset(), wordlistTag, fm);

                            fm = Factory.newFeatureMap();
                            fm.put("is_part_of",foundmember.fullString);
                            getDocument().getAnnotations().add(found2AnnoStart.getOffset(), found2AnnoEnd.getOffset(), wordlistTag, fm);

                        }catch(InvalidOffsetException ioe) {
                            // Caught by the outer catch, which prints it and ends processing of
                            // the remaining sentences and tokens of this document.
                            throw new ExecutionException(ioe);
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sorts by start offset, then by end offset. Tokens with identical spans compare as equal.
     */
    private static class AnnotationComparator implements Comparator<Annotation> {
        public int compare(Annotation lhs, Annotation rhs) {
            long lhsStart = lhs.getStartNode().getOffset();
            long rhsStart = rhs.getStartNode().getOffset();
            int res = 0;
            if (lhsStart < rhsStart) {
                res = -1;
            }
            else if (lhsStart > rhsStart) {
                res = 1;
            }
            else {
                long lhsEnd = lhs.getEndNode().getOffset();
                long rhsEnd = rhs.getEndNode().getOffset();
                if (lhsEnd < rhsEnd) {
                    res = -1;
                }
                else if (lhsEnd > rhsEnd) {
                    res = 1;
                }
            }
            return res;
        }
    }

    /**
     * Scratch indices for execute: currentTokenIndex is the current token's position in the
     * sentence, and currentOffset is the word position within the part being matched.
     */
    int currentTokenIndex, currentOffset;
}
