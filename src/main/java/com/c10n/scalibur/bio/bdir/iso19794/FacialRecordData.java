package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.EncodingException;
import com.c10n.scalibur.bio.bdir.Sequence;

import java.io.OutputStream;

public class FacialRecordData extends Constructed {
	public FacialInformation facialInformation;
	public Sequence<FeaturePoint> featurePoints;
	public ImageInformation imageInformation;
	public byte[] imageData; // change according to the imageInformation object value
	
	@Override
	public void encodeTo(OutputStream strm) throws EncodingException {
		// Created when missing because its length and count fields must be written.
		if(facialInformation == null) facialInformation = new FacialInformation();
		// This record's own total length goes into its information block.
		facialInformation.facialRecordDataLength = getLength();
		if(featurePoints == null) {
			// A null sequence is encoded as zero feature points.
			facialInformation.numberOfFeaturePoints = 0;
		} else {
			// The count field is a short; 32767 is the largest count accepted.
			if(featurePoints.size() > Short.MAX_VALUE) throw new EncodingException();
			facialInformation.numberOfFeaturePoints = (short)featurePoints.size();
		}
		super.encodeTo(strm);
	}
}
