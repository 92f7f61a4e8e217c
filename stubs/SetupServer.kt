// Stand-in for the server that the setup wizard installs on over SSH: a server that commands other
// machines is not rebuilt here. It takes each setup command, keeps it and reports it done (exit
// status 0); no network.
package stubs

class SetupServer(val host: String, val user: String) {
  val commands = mutableListOf<String>()

  fun exec(command: String): Int {
    commands += command
    return 0
  }
}
