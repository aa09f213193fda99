// Stand-in for the bank (CMBC's gateway), which cannot be had here.
// Writes DIR/xx6.txt, the bank's reply carrying TEXT: the bank packs it for the merchant as
// JnkyServer.EnvelopData packs for the bank (shanghu.cer, cmbc.pfx, password 1111), with the
// reply's header byte 0x12. Run by stubs/cmbc-bank.sh: java CmbcBank.java DIR TEXT
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import Union.JnkyServer;

public class CmbcBank {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        JnkyServer bank = new JnkyServer(Files.readAllBytes(dir.resolve("shanghu.cer")),
                Files.readAllBytes(dir.resolve("cmbc.pfx")), "1111");
        byte[] reply = Base64.getDecoder().decode(bank.EnvelopData(args[1]));
        reply[0] = 0x12;
        Files.writeString(dir.resolve("xx6.txt"), Base64.getEncoder().encodeToString(reply));
    }
}
