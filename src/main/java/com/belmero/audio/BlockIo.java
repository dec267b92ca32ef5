/*
 * Writes sample blocks and groups of them to a data stream and reads them back. Each list is
 * written as an int count followed by each element's own writeTo. readBlocks and readGroups
 * rebuild lists through the ShortBlock and BlockGroup stream constructors, which call back into
 * readShorts and readBlocks. Samples travel as a length-prefixed byte array of two big-endian
 * bytes per short, and each reader must take fields in exactly the order its writer emits them.
 */
package com.belmero.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class BlockIo {

  static void writeBlocks(DataOutputStream dos, ArrayList<ShortBlock> blocks) throws IOException {
    int length = blocks.size();
    dos.writeInt(length);
    for (int i = 0; i < length; i++) {
      ShortBlock block = blocks.get(i);
      block.writeTo(dos);
    }
  }

  /**
   * Null and empty arrays both become a bare zero length, so readBytes returns an empty array for
   * either and the two cannot be told apart after a round trip.
   */
  private static void writeBytes(DataOutputStream dos, byte[] bytes) throws IOException {
    if (bytes == null || bytes.length == 0) {
      dos.writeInt(0);
    } else {
      dos.writeInt(bytes.length);
      dos.write(bytes);
    }
  }

  static void writeShorts(DataOutputStream dos, short[] shorts) throws IOException {
    if (shorts == null || shorts.length == 0) {
      dos.writeInt(0);
    } else {
      // Two bytes per sample: 3 shorts give a 6-byte buffer and a length prefix of 6. Big-endian
      // is the same order DataOutputStream uses for its ints.
      ByteBuffer bb = ByteBuffer.allocate(2 * shorts.length);
      bb.order(ByteOrder.BIG_ENDIAN);
      bb.asShortBuffer().put(shorts);
      writeBytes(dos, bb.array());
    }
  }

  static short[] readShorts(DataInputStream dis) throws IOException {
    byte[] bytes = readBytes(dis);
    ShortBuffer shortBuffer = ByteBuffer.wrap(bytes)
        .order(ByteOrder.BIG_ENDIAN).asShortBuffer();
    // The short view covers whole pairs only, so an odd byte count leaves the last byte unused: 5
    // bytes give 2 samples.
    int samplesLength = Math.max(0, shortBuffer.remaining());
    short[] samples = new short[samplesLength];
    if (samplesLength > 0) {
      shortBuffer.get(samples);
    }
    return samples;
  }

  static ArrayList<ShortBlock> readBlocks(DataInputStream dis) throws IOException {
    int length = dis.readInt();
    ArrayList<ShortBlock> blocks;
    // A zero or negative count gives an empty list instead of reaching the ArrayList constructor,
    // which would throw on a negative capacity.
    if (length <= 0) {
      blocks = new ArrayList<ShortBlock>();
    } else {
      blocks = new ArrayList<ShortBlock>(length);
      for (int i = 0; i < length; i++) {
        ShortBlock block = new ShortBlock(dis);
        blocks.add(block);
      }
    }

    return blocks;
  }

  public static void writeGroups(DataOutputStream dos, ArrayList<BlockGroup> groups) throws IOException {
    int length = groups.size();
    dos.writeInt(length);
    for (int i = 0; i < length; i++) {
      BlockGroup group = groups.get(i);
      group.writeTo(dos);
    }
  }

  public static ArrayList<BlockGroup> readGroups(DataInputStream dis) throws IOException {
    int length = dis.readInt();
    ArrayList<BlockGroup> groups;
    if (length <= 0) {
      groups = new ArrayList<BlockGroup>();
    } else {
      groups = new ArrayList<BlockGroup>(length);
      for (int i = 0; i < length; i++) {
        BlockGroup group = new BlockGroup(dis);
        groups.add(group);
      }
    }
    return groups;
  }

  private static byte[] readBytes(DataInputStream dis) throws IOException {
    int encodedBytesSize = dis.readInt();
    byte[] encodedBytes;
    // A non-positive size reads nothing more, so an empty record takes exactly its four prefix
    // bytes; a positive one blocks until all bytes arrive or fails at end of stream.
    if (encodedBytesSize <= 0) {
      encodedBytes = new byte[0];
    } else {
      encodedBytes = new byte[encodedBytesSize];
      dis.readFully(encodedBytes);
    }
    return encodedBytes;
  }
}
