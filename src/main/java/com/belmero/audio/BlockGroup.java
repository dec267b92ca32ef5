package com.belmero.audio;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A list of ShortBlocks with their total sample count. The stream form is the size followed by
 * the block list in BlockIo's count-prefixed format.
 */
public class BlockGroup implements Parcelable {
  public final int size;
  public final ArrayList<ShortBlock> blocks;

  BlockGroup(int size, ArrayList<ShortBlock> blocks) {
    this.size = size;
    this.blocks = blocks;
  }

  public void writeTo(DataOutputStream dos) throws IOException {
    dos.writeInt(size);
    BlockIo.writeBlocks(dos, blocks);
  }

  public BlockGroup(DataInputStream dis) throws IOException {
    size = dis.readInt();
    blocks = BlockIo.readBlocks(dis);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(size);
    // The typed list must be read back in BlockGroup(Parcel) with ShortBlock.CREATOR, right after
    // the size, in this same order.
    parcel.writeTypedList(blocks);
  }

  public BlockGroup(Parcel in) {
    size = in.readInt();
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
