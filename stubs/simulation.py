"""Stand-in for the simulation script that DSM Time Machine runs: the real simulator is an outside
program that can't be had here. It plays a plain token-passing model on the topology and writes a
result that the output.config schema parses.

Usage: python simulation.py <topology.xml> <output.xml>

- A node's out-neighbours are the node2 of the links whose node1 it is, in file order.
- Step 0: each node with out-neighbours sends one token to its first out-neighbour.
- Step t > 0: the messages sent in step t-1 arrive. A node that receives forwards each token to its
  next out-neighbour in turn (round robin); a node with no out-neighbour loses it.
- A node that receives or sends in a step gets a state whose id is that step.
- It stops when nothing is in flight, when the tokens in flight and every node's turn repeat those
  after an earlier step (a cycle), or after MAX_STEPS steps.
"""
import sys
import xml.etree.ElementTree as ET

IN = '{urn:belnerel:input}'
OUT = 'urn:belnerel:output'
MAX_STEPS = 100


def sub(parent, tag, text=None, **attrs):
    element = ET.SubElement(parent, '{%s}%s' % (OUT, tag), {k: str(v) for k, v in attrs.items()})
    element.text = text
    return element


def template(parent, type_, name, columns):
    t = sub(parent, 'template', type=type_, name=name)
    sub(t, 'columns', columns)
    sub(t, 'separator', ';')


def messages(holder, items):
    for m in items:
        attrs = {'type': 'token', 'from': m['from'], 'to': m['to'], 'uniqueId': m['id']}
        sub(sub(holder, 'message', **attrs), 'content', '%s;%d' % (m['origin'], m['hops']))


def simulate(ids, out):
    turn = {n: 0 for n in ids}
    states = {n: [] for n in ids}
    lost, in_flight, seen = [], [], {}
    count = 0
    outcome, cycle = 'step limit', (0, 0, 0)

    def send(step_sent, node, origin, hops):
        nonlocal count
        count += 1
        m = {'id': 'm%d' % count, 'from': node, 'to': out[node][turn[node]], 'origin': origin, 'hops': hops}
        turn[node] = (turn[node] + 1) % len(out[node])
        step_sent[node].append(m)
        return m

    for step in range(MAX_STEPS):
        received = {n: [] for n in ids}
        sent = {n: [] for n in ids}
        arrived, in_flight = in_flight, []
        if step == 0:
            in_flight = [send(sent, n, n, 1) for n in ids if out[n]]
        for m in arrived:
            node = m['to']
            received[node].append(m)
            if out[node]:
                in_flight.append(send(sent, node, m['origin'], m['hops'] + 1))
            else:
                lost.append(m)
        for n in ids:
            if received[n] or sent[n]:
                states[n].append((step, received[n], sent[n]))
        print('step %d: %d received, %d sent, %d lost in all'
              % (step, len(arrived), len(in_flight), len(lost)))
        if not in_flight:
            outcome = 'terminated'
            break
        snapshot = (tuple(sorted((m['origin'], m['from'], m['to']) for m in in_flight)),
                    tuple(turn[n] for n in ids))
        if snapshot in seen:
            outcome, cycle = 'cycle', (1, seen[snapshot], step)
            break
        seen[snapshot] = step
    return states, lost, count, outcome, cycle, step + 1


def main(topology, output):
    root = ET.parse(topology).getroot()
    ids = [n.get('id') for n in root.iter(IN + 'node')]
    out = {n: [] for n in ids}
    for link in root.iter(IN + 'link'):
        out[link.get('node1')].append(link.get('node2'))
    if not any(out.values()):
        print('The topology has no links: there is nothing to simulate.', file=sys.stderr)
        return 1

    states, lost, sent, outcome, cycle, time = simulate(ids, out)
    print('outcome: %s after %d steps' % (outcome, time))

    result = ET.Element('{%s}result' % OUT)
    template(sub(result, 'messages'), 'token', 'Token', 'Origin;Hops')
    template(sub(result, 'tables'), 'neighbour', 'Neighbours', 'Node')
    sub(result, 'outcome', outcome=outcome, time=time,
        transitions=sum(len(s) for s in states.values()))
    sub(result, 'cycle', cycle=cycle[0], start=cycle[1], end=cycle[2])
    messages(sub(result, 'messagesLost', nrSent=sent,
                 percentageLost='%.2f' % (100.0 * len(lost) / sent)), lost)
    nodes = sub(result, 'nodes')
    for n in ids:
        node_states = sub(sub(nodes, 'node', id=n), 'states')
        for step, received, sent_now in states[n]:
            state = sub(node_states, 'state', id=step)
            messages(sub(state, 'received'), received)
            messages(sub(state, 'sent'), sent_now)
            table = sub(sub(state, 'content'), 'table', type='neighbour')
            for neighbour in out[n]:
                sub(sub(table, 'row'), 'content', neighbour)

    ET.register_namespace('', OUT)
    ET.ElementTree(result).write(output, encoding='UTF-8', xml_declaration=True)
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1], sys.argv[2]))
