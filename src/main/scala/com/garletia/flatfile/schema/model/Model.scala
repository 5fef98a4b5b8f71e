package com.garletia.flatfile.schema.model

class SegmentComponent(val key: String)

class DelimitedCompositeComponent(key: String, val composite: Composite) extends SegmentComponent(key)

case class Composite(components: List[SegmentComponent])

/** A segment whose elements have the given numbers of components (0 for a simple element). */
class Segment(val tag: String, counts: Int*) {
  val components: List[SegmentComponent] = counts.toList.zipWithIndex.map { case (n, i) =>
    val key = f"$tag${i + 1}%02d"
    if (n == 0) new SegmentComponent(key)
    else new DelimitedCompositeComponent(key, Composite(List.tabulate(n)(j => new SegmentComponent(f"$key${j + 1}%02d"))))
  }
}

/** For each message type, the tags of the segments that it may hold. */
case class EdiSchema(segments: java.util.Map[String, java.util.List[String]])
