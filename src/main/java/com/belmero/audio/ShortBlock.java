/*
 * Encodes a sample block in two forms. The stream form is rate, channels, then a length-prefixed
 * big-endian byte array written through BlockIo. The Parcel form is the same two ints followed by
 * a byte array in native order. Each reader takes fields in the order its writer emits them.
 * CREATOR lets Parcel.createTypedArrayList rebuild lists of blocks, as BlockGroup's parcel
 * constructor does.
 */
package com.belmero.audio;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Holds a run of 16-bit samples with their sample rate and channel count.
 */
public final class ShortBlock implements Parcelable {
  public final short[] samples;
  public final int sampleRate;
  public final int channels;

  ShortBlock(short[] samples, int sampleRate, int channels) {
    this.samples = samples;
    this.sampleRate = sampleRate;
    this.channels = channels;
  }

  public void writeTo(DataOutputStream dos) throws IOException {
    dos.writeInt(sampleRate);
    dos.writeInt(channels);
    BlockIo.writeShorts(dos, samples);
  }

  /**
   * Reads in writeTo's order: rate, channels, then the sample bytes.
   */
  public ShortBlock(DataInputStream dis) throws IOException {
    sampleRate = dis.readInt();
    channels = dis.readInt();
    samples = BlockIo.readShorts(dis);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(sampleRate);
    parcel.writeInt(channels);
    // Two bytes per sample, so a 480-sample block is sent as a 960-byte array.
    ByteBuffer bb = ByteBuffer.allocate(2 * samples.length);
    // Parcel bytes use native byte order, unlike the big-endian stream form, so the reader in
    // ShortBlock(Parcel) must use the same order.
    bb.order(ByteOrder.nativeOrder());
    bb.asShortBuffer().put(samples);
    parcel.writeByteArray(bb.array());
  }

  public ShortBlock(Parcel in) {
    sampleRate = in.readInt();
    channels = in.readInt();
    byte[] bytes = in.createByteArray();
    // A null array from the parcel becomes an empty sample array, so samples is non-null on both
    // branches.
    if (bytes == null) {
      samples = new short[0];
    } else {
      ShortBuffer shortBuffer = ByteBuffer.wrap(bytes)
          .order(ByteOrder.nativeOrder()).asShortBuffer();
      // Only whole pairs become samples, so an odd byte count drops the last byte: 7 bytes give 3
      // samples.
      int samplesLength = Math.max(0, shortBuffer.remaining());
      samples = new short[samplesLength];
      if (samplesLength > 0) {
        shortBuffer.get(samples);
      }
    }
  }    

  public static final Parcelable.Creator<ShortBlock> CREATOR
      = new Parcelable.Creator<ShortBlock>() {
    public ShortBlock createFromParcel(Parcel in) {
      return new ShortBlock(in);
    }

    public ShortBlock[] newArray(int size) {
      return new ShortBlock[size];
    }
  };
}
