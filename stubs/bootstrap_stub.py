#!/usr/bin/env python3
# Stand-in for the independent EasySale Hub Bootstrap program (not in this repository).
# The Hub Service publishes a self-update plan under <dataRoot>/self-update/plan.json
# (HubSelfUpdatePlanPublisher.kt) and then launches this file as `<exe> --apply <dataRoot>`
# (SystemHubBootstrapHandoffLauncher.kt). It waits for the listed Hub processes to end, replaces
# the contents of the target directory with the staged release, and logs to
# <dataRoot>/self-update/bootstrap.log.
#
# Run: stubs/bootstrap_stub.py --apply <dataRoot>

import datetime
import json
import os
import shutil
import sys
import time
from pathlib import Path

WAIT_SECONDS = 60


def log(log_file, message):
    line = f"{datetime.datetime.now().isoformat(timespec='seconds')} {message}"
    print(line)
    with open(log_file, "a", encoding="utf-8") as out:
        out.write(line + "\n")


def process_alive(pid):
    try:
        os.kill(pid, 0)
    except ProcessLookupError:
        return False
    except PermissionError:
        return True
    return True


def wait_for_processes(pids, log_file):
    deadline = time.monotonic() + WAIT_SECONDS
    remaining = [pid for pid in pids if pid != os.getpid()]
    while remaining:
        remaining = [pid for pid in remaining if process_alive(pid)]
        if not remaining:
            break
        if time.monotonic() >= deadline:
            raise RuntimeError(f"Hub processes still running after {WAIT_SECONDS} s: {remaining}")
        time.sleep(0.5)
    log(log_file, f"processes ended: {pids}")


def replace_contents(staging, target):
    for child in target.iterdir():
        if child.is_dir() and not child.is_symlink():
            shutil.rmtree(child)
        else:
            child.unlink()
    for child in staging.iterdir():
        destination = target / child.name
        if child.is_dir() and not child.is_symlink():
            shutil.copytree(child, destination, symlinks=True)
        else:
            shutil.copy2(child, destination, follow_symlinks=False)


def main(argv):
    if len(argv) != 3 or argv[1] != "--apply":
        print("usage: bootstrap_stub.py --apply <dataRoot>", file=sys.stderr)
        return 2
    self_update = Path(argv[2]).resolve() / "self-update"
    self_update.mkdir(parents=True, exist_ok=True)
    log_file = self_update / "bootstrap.log"
    try:
        plan = json.loads((self_update / "plan.json").read_text(encoding="utf-8"))
        staging = Path(plan["stagingDirectory"])
        target = Path(plan["targetDirectory"])
        log(log_file, f"plan {plan['planId']}: version {plan['targetVersion']}, "
                      f"staging {staging}, target {target}, allowDowngrade {plan['allowDowngrade']}")
        if not staging.is_dir() or not target.is_dir():
            raise RuntimeError("staging or target directory is missing")
        if not (staging / plan["executableRelativePath"]).is_file():
            raise RuntimeError(f"staged executable is missing: {plan['executableRelativePath']}")
        wait_for_processes([int(pid) for pid in plan["processIds"]], log_file)
        replace_contents(staging, target)
        log(log_file, f"applied plan {plan['planId']}: {target} now holds version {plan['targetVersion']}")
        return 0
    except Exception as error:
        log(log_file, f"failed: {type(error).__name__}: {error}")
        return 1


if __name__ == "__main__":
    sys.exit(main(sys.argv))
