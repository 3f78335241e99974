/*
 * Stand-in for the iFlytek speech evaluation result classes: reads the XML that the
 * SpeechEvaluator stand-in writes:
 *   <result content=".." total_score=".."><sentence><word content=".." total_score=".."/>...
 *   </sentence></result>
 * Returns null when the text is not such XML.
 */
package com.iflytek.ise.result.xml;

import com.iflytek.ise.result.ReadSentenceResult;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

public class XmlResultParser {

    public ReadSentenceResult parse(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            ReadSentenceResult result = null;
            Sentence sentence = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("result".equals(tag)) {
                    result = new ReadSentenceResult();
                    result.content = parser.getAttributeValue(null, "content");
                    result.total_score = score(parser);
                } else if ("sentence".equals(tag) && result != null) {
                    sentence = new Sentence();
                    result.sentences.add(sentence);
                } else if ("word".equals(tag) && sentence != null) {
                    Word word = new Word();
                    word.content = parser.getAttributeValue(null, "content");
                    word.total_score = score(parser);
                    sentence.words.add(word);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static float score(XmlPullParser parser) {
        String value = parser.getAttributeValue(null, "total_score");
        return value == null ? 0f : Float.parseFloat(value);
    }
}
