package com.belmero.audio;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An indexed list of ShortBlocks. The stream form is the index followed by the block list in
 * BlockIo's count-prefixed format.
 */
public class BlockGroup implements Parcelable {
  public final int index;
  public final ArrayList<ShortBlock> blocks;

  BlockGroup(int index, ArrayList<ShortBlock> blocks) {
    this.index = index;
    this.blocks = blocks;
  }

  public void writeTo(DataOutputStream dos) throws IOException {
    dos.writeInt(index);
    BlockIo.writeBlocks(dos, blocks);
  }

  public BlockGroup(DataInputStream dis) throws IOException {
    index = dis.readInt();
    blocks = BlockIo.readBlocks(dis);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(index);
    // The typed list must be read back at 229 with ShortBlock.CREATOR, right after the index, in
    // this same order.
    parcel.writeTypedList(blocks);
  }

  public BlockGroup(Parcel in) {
    index = in.readInt();
    blocks = in.createTypedArrayList(ShortBlock.CREATOR);
  }    

  public static final Parcelable.Creator<BlockGroup> CREATOR
      = new Parcelable.Creator<BlockGroup>() {
    public BlockGroup createFromParcel(Parcel in) {
      return new BlockGroup(in);
    }

    public BlockGroup[] newArray(int size) {
      return new BlockGroup[size];
    }
  };
}
