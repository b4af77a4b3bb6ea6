/*
 * Holds one facial image entry. encodeTo creates facialInformation if it is absent and writes the
 * entry's total length and feature-point count into it before the base encoder runs. parseFrom
 * reads the information block, the points, the image information and the image bytes in that
 * order, because the first block sizes both the point sequence and the image bytes.
 */
package com.c10n.scalibur.bio.bdir.iso19794;

import com.c10n.scalibur.bio.bdir.Constructed;
import com.c10n.scalibur.bio.bdir.EncodingException;
import com.c10n.scalibur.bio.bdir.Sequence;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FacialRecordData extends Constructed {
	public FacialInformation facialInformation;
	public Sequence<FeaturePoint> featurePoints;
	public ImageInformation imageInformation;
	public byte[] imageData; // change according to the imageInformation object value
	
	@Override
	public void encodeTo(OutputStream strm) throws EncodingException {
		if(facialInformation == null) facialInformation = new FacialInformation();
		facialInformation.facialRecordDataLength = getLength();
		if(featurePoints == null) {
			facialInformation.numberOfFeaturePoints = 0;
		} else {
			// A count above Short.MAX_VALUE would turn negative in the short cast below, so it is
			// rejected.
			if(featurePoints.size() > Short.MAX_VALUE) throw new EncodingException();
			facialInformation.numberOfFeaturePoints = (short)featurePoints.size();
		}
		super.encodeTo(strm);
	}

	/**
	 * The image data fills the rest of the block that facialRecordDataLength gives.
	 */
	@Override
	public void parseFrom(InputStream strm) throws EncodingException {
		facialInformation = new FacialInformation();
		facialInformation.parseFrom(strm);

		featurePoints = new Sequence<FeaturePoint>();
		featurePoints.parseFrom(strm, FeaturePoint.class, facialInformation.numberOfFeaturePoints);

		imageInformation = new ImageInformation();
		imageInformation.parseFrom(strm);

		// For example, a stored length of 1000 with the three parsed parts taking 20, 16 and 12
		// bytes leaves 952 bytes of image.
		imageData = new byte[facialInformation.facialRecordDataLength - facialInformation.getLength()
				- featurePoints.getLength() - imageInformation.getLength()];
		try {
			new DataInputStream(strm).readFully(imageData);
		} catch (IOException e) {
			throw new EncodingException(e);
		}
	}
}
