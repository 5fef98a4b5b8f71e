/*
 * Reads an EDIFACT interchange into nested Java maps and lists, checks each message against a
 * schema of allowed segment tags, and writes the document and a generated CONTRL acknowledgement
 * back as text. parse takes separators from a UNA header or defaults, keys UNB fields by segUNBv4,
 * and stores the acknowledgement in the same map shape, which write and DecodeContrl read back
 * through segments.
 */
package com.garletia.flatfile.schema.tools

import java.io.{InputStream, Writer}
import java.nio.file.{Files, Paths}
import java.util.{LinkedHashMap, List => JList, Map => JMap}
import java.util.regex.Pattern
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._
import org.yaml.snakeyaml.Yaml
import com.garletia.flatfile.schema.SchemaJavaValues._
import com.garletia.flatfile.schema.edifact.EdifactSchemaDefs._
import com.garletia.flatfile.schema.model._

abstract class DocumentTest {
  def parse(in: InputStream): JMap[String, AnyRef]
  def prepareOutput(result: JMap[String, AnyRef]): Unit
  def printDoc(result: JMap[String, AnyRef]): String
  def printAck(result: JMap[String, AnyRef]): String
}

object DocumentTest {
  type Seg = List[List[String]]

  def loadSchema(path: String) = EdiSchema(new Yaml().load[JMap[String, JList[String]]](readAsString(path)))

  def readAsString(path: String) = new String(Files.readAllBytes(Paths.get(path)), "ISO-8859-1")

  def stripLineBreaks(text: String) = text.replaceAll("[\r\n]", "")

  private[tools] def segments(doc: JMap[String, AnyRef]): List[Seg] =
    doc.get(messagesMap).asInstanceOf[JMap[String, JList[JList[JList[JList[String]]]]]].values.asScala.toList
      .flatMap(_.asScala.flatMap(_.asScala.map(_.asScala.toList.map(_.asScala.toList))))
}

class DocumentTestEdifact(schema: EdiSchema) extends DocumentTest {
  import DocumentTest._

  private def keys(c: SegmentComponent) = c match {
    case d: DelimitedCompositeComponent => d.composite.components.map(_.key)
    case _ => List(c.key)
  }

  def parse(in: InputStream) = {
    val text = stripLineBreaks(new String(in.readAllBytes, "ISO-8859-1"))
    val una = text.startsWith("UNA")
    // d(0) splits elements, d(1) components, d(3) segments, and d(4) is the release character;
    // with UNA, d(2) and d(5) keep the header's other two characters for write.
    val d = if (una) Seq(4, 3, 7, 8, 6, 5).map(text(_)).mkString else "+:*'?"
    // Splits at each separator that the release character doesn't escape, keeping the release characters
    def split(s: String, separator: Char) = {
      val parts = ListBuffer(new StringBuilder)
      var released = false
      for (c <- s) {
        if (c == separator && !released) parts += new StringBuilder else parts.last += c
        // A release character cancelled by a second one escapes nothing, so ?' keeps the separator
        // but ??' splits.
        released = !released && c == d(4)
      }
      parts.map(_.toString).toList
    }
    // drop skips the nine-character UNA header; release characters survive every split and are
    // removed last, so X?'Y?? becomes X'Y?.
    val segs = split(text.drop(if (una) 9 else 0), d(3)).filter(_.nonEmpty)
      .map(split(_, d(0)).map(split(_, d(1)).map(_.replaceAll(Pattern.quote(d.substring(4, 5)) + "(.)", "$1"))))
    val unb = segs.head
    val msgs = ListBuffer[ListBuffer[Seg]]()
    // UNB and the final segment are left out; each UNH opens a message, so a segment before the
    // first UNH makes msgs.last throw.
    for (s <- segs.tail.init) if (s.head.head == "UNH") msgs += ListBuffer(s) else msgs.last += s
    def accepted(m: collection.Seq[Seg]) =
      // Accepted when the schema lists the type in UNH's third element and every segment between
      // UNH and the message's last one has a listed tag.
      Option(schema.segments.get(m.head(2).head)).exists(tags => m.tail.init.forall(s => tags.contains(s.head.head)))
    def values(unb: Seg) = {
      val map = new LinkedHashMap[String, AnyRef]
      // E.g. UNB+UNOA:3+S+R+261216:1200+9 gives UNB0101=UNOA, UNB0102=3, UNB0201=S, UNB0301=R,
      // UNB0401=261216, UNB0402=1200, UNB05=9; empty values are skipped.
      for ((c, e) <- segUNBv4.components.zip(unb.tail); (k, v) <- keys(c).zip(e) if v.nonEmpty) map.put(k, v)
      map
    }
    def toJava(message: collection.Seq[Seg]) = message.map(_.map(_.asJava).asJava).asJava
    val messages = new LinkedHashMap[String, JList[AnyRef]]
    for (m <- msgs if accepted(m)) messages.computeIfAbsent(m.head(2).head, _ => new java.util.ArrayList[AnyRef]).add(toJava(m))
    // Every message, accepted or not, gets a UCM echoing its UNH reference and identifier with
    // status 7 or 4.
    val ucm = msgs.map(m => List(List("UCM"), m.head(1), m.head(2), List(if (accepted(m)) "7" else "4"))).toList
    // UNT counts the UCMs plus UNH, UCI and UNT, so two messages give UNT+5+1.
    val contrl = List(List("UNH"), List("1"), List("CONTRL", "4", "1", "UN")) ::
      List(List("UCI"), unb(5), unb(2), unb(3), List("7")) :: (ucm :+ List(List("UNT"), List(s"${ucm.size + 3}"), List("1")))
    val ack = new LinkedHashMap[String, AnyRef]
    // Swaps sender and recipient for the acknowledgement's header.
    ack.put(interchangeKey, values(unb.updated(2, unb(3)).updated(3, unb(2))))
    ack.put(messagesMap, JMap.of("CONTRL", JList.of(toJava(contrl))))
    val result = new LinkedHashMap[String, AnyRef]
    // Only a UNA interchange stores delimiters, and write emits UNA only for a d longer than five
    // characters.
    if (una) result.put(delimiterCharacters, d)
    result.put(interchangeKey, values(unb))
    result.put(messagesMap, messages)
    result.put(functionalAcksGenerated, JList.of(ack))
    result
  }

  // The result is written as it was read, so there is nothing to prepare
  def prepareOutput(result: JMap[String, AnyRef]) = ()

  private def write(doc: JMap[String, AnyRef], d: String) = {
    val unb = doc.get(interchangeKey).asInstanceOf[JMap[String, String]]
    val segs = segments(doc)
    // Each character of d's first five except space gets d(4) written before it.
    val released = d.take(5).filter(_ != ' ')
    // Drops trailing empties, so UNB fields missing from the map vanish from the end.
    def trim(l: List[String]) = l.reverse.dropWhile(_.isEmpty).reverse
    (if (d.length > 5) "UNA" + Seq(1, 0, 5, 4, 2, 3).map(d(_)).mkString else "") +
      ((List("UNB") :: segUNBv4.components.map(keys(_).map(unb.getOrDefault(_, "")))) :: (segs :+
        List(List("UNZ"), List(s"${segs.count(_.head.head == "UNH")}"), List(unb.get("UNB05")))))
        .map(s => trim(s.map(e => trim(e.map(_.flatMap(c => if (released.contains(c)) s"${d(4)}$c" else s"$c")))
          .mkString(d.substring(1, 2)))).mkString(d.substring(0, 1)) + d(3)).mkString
  }

  def printDoc(result: JMap[String, AnyRef]) = write(result, result.get(delimiterCharacters).toString)

  def printAck(result: JMap[String, AnyRef]) = result.get(functionalAcksGenerated).asInstanceOf[JList[JMap[String, AnyRef]]]
    .asScala.map(write(_, result.get(delimiterCharacters).toString)).mkString
}

object DecodeContrl {
  def decode(ack: JMap[String, AnyRef]) = {
    val unb = ack.get(interchangeKey).asInstanceOf[JMap[String, String]]
    (s"Interchange ${unb.get("UNB05")}, syntax version ${unb.get("UNB0102")}, acknowledged" :: DocumentTest.segments(ack).collect {
      // Needs at least three elements after the UCM tag; any status but 7 reads as rejected.
      case List("UCM") :: ref :: kind :: status :: _ =>
        s"Message ${ref.head} ${kind.head} ${if (status.head == "7") "acknowledged" else "rejected"}"
    }).mkString("\n")
  }
}

object YamlSupport {
  def writeMap(map: JMap[String, AnyRef], writer: Writer) = new Yaml().dump(map, writer)
}
