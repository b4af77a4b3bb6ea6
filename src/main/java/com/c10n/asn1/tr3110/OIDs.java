/*
 * Defines this package's object identifiers as dotted-decimal strings. Each one is built by
 * appending arcs to a parent constant, so the tree follows the declaration order. The info-param
 * classes compare an identifier's toString against these with exact set lookups or equals.
 * PACEPublicKey tests a prefix with startsWith instead. The strings must therefore keep this exact
 * dotted form, with no leading or trailing dot.
 */
package com.c10n.asn1.tr3110;

/**
 * Holds only static constants. Each is a compile-time constant string, so every concatenation is
 * folded into one literal wherever it is used.
 */
public class OIDs extends Object {

    /**
     * Root of every other identifier here; changing it shifts all of them.
     */
    public static final String bsi_de = "0.4.0.127.0.7";
    public static final String standardizedDomainParameters = bsi_de + ".1.2";

    /**
     * TerminalAuthenticationInfoParam.checkOid matches this exactly. Its signature leaves below,
     * such as id_TA_ECDSA_SHA_256 = 0.4.0.127.0.7.2.2.2.2.3, do not pass that check.
     */
    public static final String id_TA = bsi_de + ".2.2.2";
    public static final String id_TA_RSA = id_TA + ".1";
    public static final String id_TA_RSA_v1_5_SHA_1 = id_TA_RSA + ".1";
    public static final String id_TA_RSA_v1_5_SHA_256 = id_TA_RSA + ".2";
    public static final String id_TA_RSA_PSS_SHA_1 = id_TA_RSA + ".3";
    public static final String id_TA_RSA_PSS_SHA_256 = id_TA_RSA + ".4";
    public static final String id_TA_RSA_v1_5_SHA_512 = id_TA_RSA + ".5";
    public static final String id_TA_RSA_PSS_SHA_512 = id_TA_RSA + ".6";
    public static final String id_TA_ECDSA = id_TA + ".2";
    public static final String id_TA_ECDSA_SHA_1 = id_TA_ECDSA + ".1";
    public static final String id_TA_ECDSA_SHA_224 = id_TA_ECDSA + ".2";
    public static final String id_TA_ECDSA_SHA_256 = id_TA_ECDSA + ".3";
    public static final String id_TA_ECDSA_SHA_384 = id_TA_ECDSA + ".4";
    public static final String id_TA_ECDSA_SHA_512 = id_TA_ECDSA + ".5";

    /**
     * Each of the two key-agreement arcs below carries four cipher leaves, numbered .1 to .4.
     */
    public static final String id_CA = bsi_de + ".2.2.3";
    public static final String id_CA_DH = id_CA + ".1";
    public static final String id_CA_DH_3DES_CBC_CBC = id_CA_DH + ".1";
    public static final String id_CA_DH_AES_CBC_CMAC_128 = id_CA_DH + ".2";
    public static final String id_CA_DH_AES_CBC_CMAC_192 = id_CA_DH + ".3";
    public static final String id_CA_DH_AES_CBC_CMAC_256 = id_CA_DH + ".4";
    public static final String id_CA_ECDH = id_CA + ".2";
    public static final String id_CA_ECDH_3DES_CBC_CBC = id_CA_ECDH + ".1";
    public static final String id_CA_ECDH_AES_CBC_CMAC_128 = id_CA_ECDH + ".2";
    public static final String id_CA_ECDH_AES_CBC_CMAC_192 = id_CA_ECDH + ".3";
    public static final String id_CA_ECDH_AES_CBC_CMAC_256 = id_CA_ECDH + ".4";

    /**
     * PACEDomainParameterInfoParam accepts only the four mapping arcs under this one, never their
     * cipher leaves. PACEPublicKey accepts id_PACE_ECDH_GM and anything that starts with it.
     */
    public static final String id_PACE = bsi_de + ".2.2.4";
    public static final String id_PACE_DH_GM = id_PACE + ".1";
    public static final String id_PACE_DH_GM_3DES_CBC_CBC = id_PACE_DH_GM + ".1";
    public static final String id_PACE_DH_GM_AES_CBC_CMAC_128 = id_PACE_DH_GM + ".2";
    public static final String id_PACE_DH_GM_AES_CBC_CMAC_192 = id_PACE_DH_GM + ".3";
    public static final String id_PACE_DH_GM_AES_CBC_CMAC_256 = id_PACE_DH_GM + ".4";
    public static final String id_PACE_ECDH_GM = id_PACE + ".2";
    public static final String id_PACE_ECDH_GM_3DES_CBC_CBC = id_PACE_ECDH_GM + ".1";
    public static final String id_PACE_ECDH_GM_AES_CBC_CMAC_128 = id_PACE_ECDH_GM + ".2";
    public static final String id_PACE_ECDH_GM_AES_CBC_CMAC_192 = id_PACE_ECDH_GM + ".3";
    public static final String id_PACE_ECDH_GM_AES_CBC_CMAC_256 = id_PACE_ECDH_GM + ".4";

    /**
     * The IM arcs continue the numbering after the GM arcs, so id_PACE_DH_IM is
     * 0.4.0.127.0.7.2.2.4.3.
     */
    public static final String id_PACE_DH_IM = id_PACE + ".3";
    public static final String id_PACE_DH_IM_3DES_CBC_CBC = id_PACE_DH_IM + ".1";
    public static final String id_PACE_DH_IM_AES_CBC_CMAC_128 = id_PACE_DH_IM + ".2";
    public static final String id_PACE_DH_IM_AES_CBC_CMAC_192 = id_PACE_DH_IM + ".3";
    public static final String id_PACE_DH_IM_AES_CBC_CMAC_256 = id_PACE_DH_IM + ".4";

    public static final String id_PACE_ECDH_IM = id_PACE + ".4";
    public static final String id_PACE_ECDH_IM_3DES_CBC_CBC = id_PACE_ECDH_IM + ".1";
    public static final String id_PACE_ECDH_IM_AES_CBC_CMAC_128 = id_PACE_ECDH_IM + ".2";
    public static final String id_PACE_ECDH_IM_AES_CBC_CMAC_192 = id_PACE_ECDH_IM + ".3";
    public static final String id_PACE_ECDH_IM_AES_CBC_CMAC_256 = id_PACE_ECDH_IM + ".4";

    /**
     * RestrictedIdentificationDomainParameterInfoParam matches the two arcs id_RI_DH and
     * id_RI_ECDH. RestrictedIdentificationInfoParam matches the ten hash leaves beneath them, so
     * the two sets share no string.
     */
    public static final String id_RI = bsi_de + ".2.2.5";
    public static final String id_RI_DH = id_RI + ".1";
    public static final String id_RI_DH_SHA_1 = id_RI_DH + ".1";
    public static final String id_RI_DH_SHA_224 = id_RI_DH + ".2";
    public static final String id_RI_DH_SHA_256 = id_RI_DH + ".3";
    public static final String id_RI_DH_SHA_384 = id_RI_DH + ".4";
    public static final String id_RI_DH_SHA_512 = id_RI_DH + ".5";
    public static final String id_RI_ECDH = id_RI + ".2";
    public static final String id_RI_ECDH_SHA_1 = id_RI_ECDH + ".1";
    public static final String id_RI_ECDH_SHA_224 = id_RI_ECDH + ".2";
    public static final String id_RI_ECDH_SHA_256 = id_RI_ECDH + ".3";
    public static final String id_RI_ECDH_SHA_384 = id_RI_ECDH + ".4";
    public static final String id_RI_ECDH_SHA_512 = id_RI_ECDH + ".5";

    public static final String id_CI = bsi_de + ".2.2.6";

    public static final String id_extensions = bsi_de + ".3.1.3";
    /**
     * Sits one level below id_extensions, so each format leaf gains two more arcs, e.g.
     * id_pdfFormat = 0.4.0.127.0.7.3.1.3.1.3.
     */
    public static final String id_description = id_extensions + ".1";
    public static final String id_plainFormat = id_description + ".1";
    public static final String id_htmlFormat = id_description + ".2";
    public static final String id_pdfFormat = id_description + ".3";
    public static final String id_sector = id_extensions + ".2";

    public static final String id_AuxiliaryData = bsi_de + ".3.1.4";
    public static final String id_DateOfBirth = id_AuxiliaryData + ".1";
    public static final String id_DateOfExpiry = id_AuxiliaryData + ".2";
    public static final String id_CommunityID = id_AuxiliaryData + ".3";

    public static final String id_SecurityObject = bsi_de + ".3.2.1";

}
