// Stand-in for the vendor's SDK, see README.md.
package at.coderabbit.voiceguidesdk;

public class ServerInfo {
}
