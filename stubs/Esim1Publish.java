// Stand-in for the EasySale publishing tool that signs Hub catalog, product directory and file
// manifest payloads. It writes the ESIM1 envelope that Esim1SignedPayloadVerifier reads:
//   {"format":"ESIM1","keyId":"<keyId>","payload":"<base64url payload>","signature":"<base64url Ed25519 signature>"}
// The signature covers the raw payload bytes. The trusted public key is DER (X.509
// SubjectPublicKeyInfo) bytes as standard Base64, like CatalogTrustAnchor.publicKeyDerBase64.
//
// Run: java stubs/Esim1Publish.java keygen <keyDir> <keyId>
//      java stubs/Esim1Publish.java sign <keyDir> <payload.json> <envelope-out>

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

public class Esim1Publish {
    private static final String PRIVATE_KEY_FILE = "private-key.pk8";
    private static final String PUBLIC_KEY_FILE = "public-key.der";
    private static final String KEY_ID_FILE = "key-id.txt";

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("keygen")) {
            keygen(Path.of(args[1]), args[2]);
        } else if (args.length == 4 && args[0].equals("sign")) {
            sign(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
        } else {
            System.err.println("usage: java Esim1Publish.java keygen <keyDir> <keyId>");
            System.err.println("       java Esim1Publish.java sign <keyDir> <payload.json> <envelope-out>");
            System.exit(2);
        }
    }

    private static void keygen(Path keyDir, String keyId) throws Exception {
        if (keyId.isBlank() || keyId.contains("\"") || keyId.contains("\\")) {
            throw new IllegalArgumentException("Key id must be non-blank plain text");
        }
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Files.createDirectories(keyDir);
        Files.write(keyDir.resolve(PRIVATE_KEY_FILE), pair.getPrivate().getEncoded());
        Files.write(keyDir.resolve(PUBLIC_KEY_FILE), pair.getPublic().getEncoded());
        Files.writeString(keyDir.resolve(KEY_ID_FILE), keyId + "\n");
        System.out.println("EASYSALE_HUB_TRUST_KEY_ID=" + keyId);
        System.out.println("EASYSALE_HUB_TRUST_PUBLIC_KEY=" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
    }

    private static void sign(Path keyDir, Path payloadFile, Path envelopeFile) throws Exception {
        String keyId = Files.readString(keyDir.resolve(KEY_ID_FILE)).trim();
        PrivateKey privateKey = KeyFactory.getInstance("Ed25519")
            .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyDir.resolve(PRIVATE_KEY_FILE))));
        byte[] payload = Files.readAllBytes(payloadFile);

        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(payload);
        byte[] signature = signer.sign();

        Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
        String envelope = "{\"format\":\"ESIM1\",\"keyId\":\"" + keyId + "\",\"payload\":\""
            + base64Url.encodeToString(payload) + "\",\"signature\":\""
            + base64Url.encodeToString(signature) + "\"}";
        byte[] envelopeBytes = envelope.getBytes(StandardCharsets.UTF_8);
        Files.write(envelopeFile, envelopeBytes);

        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(envelopeBytes));
        System.out.println("envelope=" + envelopeFile);
        System.out.println("size=" + envelopeBytes.length);
        System.out.println("sha256=" + sha256);
    }
}
