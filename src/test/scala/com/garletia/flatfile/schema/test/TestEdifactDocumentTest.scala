/*
 * Runs TestEdifactDocument.main on an interchange written to a temp file and checks its captured
 * console output for acknowledgement lines, written segments and the closing comparison heading.
 */
package com.garletia.flatfile.schema.test

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.{Files, Paths}
import org.junit.Assert._
import org.junit.Test

class TestEdifactDocumentTest {
  val sample = Files.readString(Paths.get("samples/orders.edi"))

  def run(text: String) = {
    val file = Files.createTempFile("orders", ".edi")
    Files.writeString(file, text)
    val out = new ByteArrayOutputStream
    val console = System.out
    // System.out is restored in finally so a failing run leaves later tests printing to the
    // console.
    System.setOut(new PrintStream(out, true))
    try TestEdifactDocument.main(Array("samples/ORDERS.yaml", file.toString, "print")) finally System.setOut(console)
    out.toString
  }

  @Test def acknowledgesAndWritesBackTheSample(): Unit = {
    val out = run(sample)
    assertTrue(out.contains("Message 1 ORDERS acknowledged\nMessage 2 ORDERS acknowledged"))
    assertTrue(out.contains("RECEIVER:14+SENDER:14+261216:1200+17\nUNH+1+CONTRL:4:1:UN\nUCI+17+SENDER:14+RECEIVER:14+7\n"))
    assertTrue(out.contains("[PO+1]"))
    assertTrue(out.endsWith("Output comparison:\n"))
  }

  @Test def rejectsAMessageWithASegmentTheSchemaLacks(): Unit = {
    // Renaming DTM to FTX must make message 1 rejected while message 2 stays acknowledged.
    val out = run(sample.replace("DTM", "FTX"))
    assertTrue(out.contains("Message 1 ORDERS rejected\nMessage 2 ORDERS acknowledged"))
    assertTrue(out.contains("Different"))
  }

  @Test def writesBackAnInterchangeWithoutUna(): Unit = {
    // Without UNA, the BGM element holds an escaped terminator and an escaped release character.
    val out = run("UNB+UNOA:3+S+R+261216:1200+9'UNH+1+ORDERS:D:96A:UN'BGM+220+X?'Y??'UNT+3+1'UNZ+1+9'")
    assertTrue(out.contains("Message 1 ORDERS acknowledged"))
    assertTrue(out.endsWith("Output comparison:\n"))
  }
}
