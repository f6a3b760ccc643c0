package dk.selrelin.zemlabridge;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public final class ClientIdentity {
    /**
     * Cached describe() text. Empty means it is not computed yet; it is reset whenever a new
     * identity is written.
     */
    private static String cached = "";

    public static File file(Context context) {
        return new File(context.getFilesDir(), "mumble-identity.p12");
    }

    /**
     * An existing file is only read back. An unreadable or keyless file makes this throw rather
     * than being replaced.
     */
    public static synchronized void ensure(Context context) throws Exception {
        File target = file(context);
        if (target.exists()) {
            certificate(context);
            return;
        }
        BouncyCastleProvider provider = new BouncyCastleProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072, new SecureRandom());
        KeyPair key = generator.generateKeyPair();
        // Backdated one minute so a peer whose clock runs slightly behind still accepts the
        // certificate.
        Date notBefore = new Date(System.currentTimeMillis() - 60_000);
        Calendar notAfter = Calendar.getInstance();
        notAfter.add(Calendar.YEAR, 10);
        X500Name subject = new X500Name("CN=Zemla Bridge");
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                subject,
                new BigInteger(159, new SecureRandom()).add(BigInteger.ONE),
                notBefore,
                notAfter.getTime(),
                subject,
                SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
        // Marks an end-entity client certificate: not a CA, limited to signing and key
        // encipherment, with clientAuth as the extended usage.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                .setProvider(provider).build(key.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter()
                .setProvider(provider)
                .getCertificate(builder.build(signer));
        // Identiteten gemmes uden adgangskode.
        KeyStore keys = KeyStore.getInstance("PKCS12", provider);
        keys.load(null, null);
        // An empty key and store password is used throughout. certificate() reads entries back
        // with the same empty password, so the two must stay in step.
        keys.setKeyEntry("zemla-bridge", key.getPrivate(), new char[0],
                new X509Certificate[] {certificate});
        write(context, keys);
        cached = "";
    }

    private static void write(Context context, KeyStore keys) throws Exception {
        // The store is written to a temporary file and synced, then renamed over the real file, so
        // an interrupted write leaves the previous identity intact. A failed rename throws and
        // leaves the temporary file behind.
        File temporary = new File(context.getFilesDir(), "mumble-identity.tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            keys.store(stream, new char[0]);
            stream.getFD().sync();
        }
        if (!temporary.renameTo(file(context)))
            throw new IOException("Kunne ikke gemme Mumble-identiteten");
    }

    /** Reads the client certificate from the stored PKCS#12 identity file. */
    public static synchronized X509Certificate certificate(Context context)
            throws Exception {
        KeyStore keys = load(Files.readAllBytes(file(context).toPath()), "");
        Enumeration<String> aliases = keys.aliases();
        while (aliases.hasMoreElements()) {
            // The first key entry holding a private key wins, and its certificate is returned.
            String alias = aliases.nextElement();
            if (keys.isKeyEntry(alias) && keys.getKey(alias, new char[0])
                    instanceof PrivateKey)
                return (X509Certificate) keys.getCertificate(alias);
        }
        throw new IOException("Ingen klientnøgle i certifikatfilen");
    }

    /** Calculates the certificate fingerprint with the requested digest. */
    public static String fingerprint(X509Certificate certificate, String algorithm)
            throws Exception {
        // Lowercase hex with no separators. SHA-1 gives 40 characters.
        byte[] digest = MessageDigest.getInstance(algorithm)
                .digest(certificate.getEncoded());
        StringBuilder value = new StringBuilder();
        for (byte item : digest) value.append(String.format(Locale.ROOT,
                "%02x", item & 0xff));
        return value.toString();
    }

    public static synchronized String describe(Context context) {
        try {
            // Only successful reads are cached. A failure returns the error text and is retried on
            // the next call, and a missing file yields the placeholder.
            if (cached.isEmpty() && file(context).exists()) {
                cached = "Mumble-id: " + fingerprint(certificate(context), "SHA-1");
            }
        } catch (Exception error) {
            return "Mumble-identitet kunne ikke læses";
        }
        return cached.isEmpty() ? "Mumble-identitet oprettes…" : cached;
    }

    private static KeyStore load(byte[] data, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        try (ByteArrayInputStream input = new ByteArrayInputStream(data)) {
            keys.load(input, password.toCharArray());
        }
        return keys;
    }

    public static synchronized void importIdentity(Context context, byte[] data,
                                            String password) throws Exception {
        // A wrong password or malformed data throws here, before any stored file is touched.
        KeyStore imported = load(data, password);
        String alias = null;
        Enumeration<String> names = imported.aliases();
        while (names.hasMoreElements()) {
            String candidate = names.nextElement();
            if (imported.isKeyEntry(candidate) && imported.getKey(candidate,
                    password.toCharArray()) instanceof PrivateKey) {
                alias = candidate;
                break;
            }
        }
        if (alias == null) throw new IOException("Filen mangler en privat klientnøgle");

        KeyStore normalized = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        normalized.load(null, null);
        // The key is rewritten under the fixed alias with the empty password, so certificate()
        // reads it like a generated identity. The full imported chain is kept.
        normalized.setKeyEntry("zemla-bridge",
                imported.getKey(alias, password.toCharArray()), new char[0],
                imported.getCertificateChain(alias));

        // Behold også den tidligere identitet lokalt.
        File current = file(context);
        // The current identity is copied to a timestamped backup before being overwritten. Backups
        // are never removed here.
        if (current.exists()) {
            Files.copy(current.toPath(), new File(context.getFilesDir(),
                    "mumble-identity-before-import-" +
                            System.currentTimeMillis() + ".p12").toPath());
        }
        write(context, normalized);
        cached = "";
    }
}
